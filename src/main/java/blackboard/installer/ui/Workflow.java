/*
 * Runs the installer's page-by-page wizard from an ordered list of page ids held in _flow. run()
 * starts at the welcome page and loops: it shows the current page and moves to the id before or
 * after it in _flow until the page returns cancel or done. Pages are built on first use by the
 * UIFactory and cached by id in _pages, so going back returns the same page object with its
 * entered values. handleOption replaces _flow with the sequence for the chosen install option. The
 * database, content-system and server-type methods then edit that list in place, and they also
 * record matching installer properties.
 */
package blackboard.installer.ui;

import blackboard.installer.InstallType;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.setter.SetterManager;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Workflow
{
   /**
    * Start value for run()'s loop; it matches neither CANCEL nor DONE, so the first page is always
    * displayed.
    */
   public static final int WORKFLOW_NONE   = -1;
   /**
    * Codes returned by UIPage.display(): NEXT and PREV move through _flow, CANCEL and DONE end
    * run(), and any other value shows the same page again.
    */
   public static final int WORKFLOW_NEXT   = 4097;
   public static final int WORKFLOW_PREV   = 4098;
   public static final int WORKFLOW_CANCEL = 4099;
   public static final int WORKFLOW_DONE   = 4100;

   /**
    * Builds each page type; also receives error and warning display calls.
    */
   protected UIFactory            _factory;
   /**
    * Ordered page ids the wizard walks; replaced whole by the set*Workflow methods and edited in
    * place by the enable/disable methods.
    */
   protected LinkedList<String>   _flow;
   /**
    * Cache of built pages keyed by page id, so each page is created once and keeps its state when
    * revisited.
    */
   protected Map<String, UIPage>  _pages;
   /**
    * Page currently shown by run(), also used by hideUI().
    */
   protected UIPage               _uiPage;


   /**
    * Starts with the short initial flow (welcome, destination, installation) so those pages work
    * before an install option is chosen.
    */
   public Workflow(UIFactory factory)
   {
      _factory = null;
      _flow    = null;
      _pages   = null;
      _uiPage  = null;

      _factory = factory;
      _pages   = new Hashtable<String, UIPage>();
      _flow    = getInitialWorkflow();
   }

   /**
    * Returns the cached page for the id if there is one; otherwise builds it from the id and
    * caches it. Input and password pages get the property keys they edit, and the key list depends
    * on the OS or flags as they are at first build. Any id not matched here is logged and returns
    * null without being cached.
    */
   protected UIPage createPage(String page)
   {
      UIPage thePage = _pages.get(page);

      if (null != thePage)
      {
         return thePage;
      }
      else if (page.equals("installer.page.welcome"))
      {
         thePage = _factory.createWelcomePage(page);
      }
      else if (page.equals("installer.page.licenseagreement"))
      {
         thePage = _factory.createLicensePage(page);
      }
      else if (page.equals("installer.page.licensefile"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "antargs.licensefile.path" });
      }
      else if (page.equals("installer.page.destination"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.basedir" });
      }
      else if (page.equals("installer.page.installation"))
      {
         thePage = _factory.createInstallationPage(page);
      }
      else if (page.equals("installer.page.jdklocation"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.java.home" });
      }
      else if (page.equals("installer.page.databaseserver"))
      {
         // On Windows the page asks only for host and instance name; other platforms also get a
         // port number field.
         if (Properties.osIsWindows())
         {
            thePage = _factory.createInputPage(page, new String[]{ "bbconfig.database.bbadmin.machine.fullhostname", "bbconfig.database.bbadmin.machine.instancename" });
         }
         else
         {
            thePage = _factory.createInputPage(page, new String[]{ "bbconfig.database.bbadmin.machine.fullhostname",
                                                                   "bbconfig.database.bbadmin.machine.instancename",
                                                                   "bbconfig.database.bbadmin.machine.portnumber" });
         }
      }
      else if (page.equals("installer.page.databasepasswords"))
      {
         // Anything but the exact string "true", including an unset value, counts as not licensed.
         String cs = Installer.getIfInstantiated("bbinstaller.contentsystem.licensed");

         if (null == cs || !cs.equals("true"))
         {
            cs = "false";
         }

         // The cms-user password field is added only when licensed; non-Windows builds also ask
         // for the content system's system-user password. The field set is fixed when the page is
         // first cached, so a later change to the licensed flag does not rebuild it.
         if (Properties.osIsWindows())
         {
            if (cs.equals("true"))
            {
               thePage = _factory.createPasswordPage(page, new String[]{ "bbconfig.database.bbadmin.machine.systemuserpassword",
                                                                         "bbconfig.database.bbadmin.db.password",
                                                                         "antargs.default.vi.report.user.password",
                                                                         "bbconfig.cs.db.cms-user.pass" });
            }
            else
            {
               thePage = _factory.createPasswordPage(page, new String[]{ "bbconfig.database.bbadmin.machine.systemuserpassword",
                                                                         "bbconfig.database.bbadmin.db.password",
                                                                         "antargs.default.vi.report.user.password" });
            }
         }
         else
         {
            if (cs.equals("true"))
            {
               thePage = _factory.createPasswordPage(page, new String[]{ "bbconfig.database.bbadmin.machine.systemuserpassword",
                                                                         "bbconfig.cs.db.systemuser.pass",
                                                                         "bbconfig.database.bbadmin.db.password",
                                                                         "antargs.default.vi.report.user.password",
                                                                          "bbconfig.cs.db.cms-user.pass"});
            }
            else
            {
               thePage = _factory.createPasswordPage(page, new String[]{ "bbconfig.database.bbadmin.machine.systemuserpassword",
                                                                         "bbconfig.cs.db.systemuser.pass",
                                                                         "bbconfig.database.bbadmin.db.password",
                                                                         "antargs.default.vi.report.user.password" });
            }
         }
      }
      else if (page.equals("installer.page.contentsystem.password"))
      {
         thePage = _factory.createPasswordPage(page, new String[]{ "bbconfig.cs.db.cms-user.pass" });
      }
      else if (page.equals("installer.page.databasefiles.local") || page.equals("installer.page.databasefiles.remote"))
      {
         if (Properties.osIsWindows())
         {
            thePage = _factory.createInputPage(page, new String[]{ "bbconfig.database.bbadmin.db.datadir", "bbconfig.database.bbadmin.db.mssql.logdir.win" });
         }
         else
         {
            thePage = _factory.createInputPage(page, new String[]{ "bbconfig.database.bbadmin.db.datadir", "bbconfig.database.bbadmin.db.oracle.indexdir" });
         }
      }
      else if (page.equals("installer.page.sharedcontent"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.base.shared.dir" });
      }
      else if (page.equals("installer.page.appserver"))
      {
         // The fourth field differs by OS: a web server port on Windows, a mod_perl port
         // elsewhere.
         if (Properties.osIsWindows())
         {
            thePage = _factory.createInputPage(page, new String[]{ "bbconfig.appserver.machinename", "bbconfig.appserver.domainname", "bbconfig.appserver.portnumber", "bbconfig.webserver.portnumber" });
         }
         else
         {
            thePage = _factory.createInputPage(page, new String[]{ "bbconfig.appserver.machinename", "bbconfig.appserver.domainname", "bbconfig.appserver.portnumber", "bbconfig.unix.modperlport" });
         }
      }
      else if (page.equals("installer.page.collabserver"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.collabserver.fullhostname.default",
                                                                "bbconfig.collabserver.portnumber.tcp.default",
                                                                "bbconfig.collabserver.portnumber.http.default" });
      }
      else if (page.equals("installer.page.content.locations"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.cs.external.data.courses",
                                                                "bbconfig.cs.external.data.inst",
                                                                "bbconfig.cs.external.data.library",
                                                                "bbconfig.cs.external.data.orgs",
                                                                "bbconfig.cs.external.data.users" });
      }
      else if (page.equals("installer.page.mailserver"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.smtpserver.hostname" });
      }
      else if (page.equals("installer.page.bbpasswords"))
      {
         thePage = _factory.createPasswordPage(page, new String[]{ "antargs.default.users.administrator.password",
                                                                   "antargs.default.users.integration.password",
                                                                   "antargs.default.users.rootadmin.password" });
      }
      else if (page.equals("installer.page.institution"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.admin.name",
                                                                "bbconfig.admin.email",
                                                                "bbconfig.inst.name",
                                                                "bbconfig.inst.type",
                                                                "bbconfig.inst.city",
                                                                "bbconfig.inst.state",
                                                                "bbconfig.inst.zip",
                                                                "bbconfig.inst.country" });
      }
      else if (page.equals("installer.page.summary"))
      {
         thePage = _factory.createSummaryPage(page);
      }
      else if (page.equals("installer.page.server.type"))
      {
         thePage = _factory.createInputPage(page, new String[]{ "bbconfig.server.type" });
      }
      else if (page.equals("installer.page.progress"))
      {
         thePage = _factory.createProgressPage(page);
      }
      else
      {
         // Callers treat the null return as "stay on the current page".
         Installer.logger().error(Strings.formatString("installer.unable.to.create.page", page));
         return null;
      }

      // Only successfully built pages are cached.
      _pages.put(page, thePage);

      return thePage;
   }

   /**
    * With a null page (the first call from run()) this returns the welcome page. Otherwise it
    * looks up the current id in _flow and takes the id after it. If the id is missing or already
    * last, the error is logged and the id stays unchanged, so the cached current page comes back.
    * Example: in the initial flow of three ids, from installation i=2 and size 3, so 3 > 3 fails
    * and the wizard stays on installation.
    */
   protected UIPage getNextPage(UIPage thePage)
   {
      String page = "installer.page.welcome";
      int    i;

      if (null != thePage)
      {
         page = thePage.pageId();

         i = _flow.indexOf(thePage.pageId());
         if ((-1 != i) && (_flow.size() > (i+1)))
         {
            page = _flow.get(i+1);
         }
         else
         {
            Installer.logger().error(Strings.formatString("installer.unable.to.determine.next.page", thePage.pageId()));
         }
      }

      // If the page cannot be built, fall back to the current page so run() never holds null after
      // the first call.
      UIPage next = createPage(page);

      if (null == next)
      {
         next = thePage;
      }

      return next;
   }

   /**
    * Mirror of getNextPage: it moves to the id before the current one. At index 0, or with an id
    * not in _flow, the error is logged and the same page is returned.
    */
   protected UIPage getPrevPage(UIPage thePage)
   {
      String page = "installer.page.welcome";
      int    i;

      if (null != thePage)
      {
         page = thePage.pageId();

         i = _flow.indexOf(thePage.pageId());
         if (i > 0)
         {
            page = _flow.get(i-1);
         }
         else
         {
            Installer.logger().error(Strings.formatString("installer.unable.to.determine.previous.page", thePage.pageId()));
         }
      }

      UIPage prev = createPage(page);

      if (null == prev)
      {
         prev = thePage;
      }

      return prev;
   }

   /**
    * Records the option as the install type before rebuilding _flow, so code that reads the type
    * during the rebuild sees the new value. An unknown option puts the previous type back and
    * returns false, leaving _flow unchanged. A null option returns false before anything changes.
    * License, reconfigure and both update options also add the server-type page when that property
    * cannot be determined.
    */
   public boolean handleOption(String option)
   {
      if (null == option)
      {
         return false;
      }

      InstallType installType = Installer.getInstallType();

      Installer.setInstallType(option);

      if (option.equals("installer.installoption.appserver"))
      {
         setAppserverWorkflow();
      }
      else if (option.equals("installer.installoption.full.install"))
      {
         setInstallationWorkflow();
      }
      else if (option.equals("installer.installoption.license"))
      {
         setLicenseWorkflow();
         checkForServerTypePage();
      }
      else if (option.equals("installer.installoption.reconfigure"))
      {
         setReconfigureWorkflow();
         checkForServerTypePage();
      }
      else if (option.equals("installer.installoption.report"))
      {
         setReportWorkflow();
      }
      else if (option.equals("installer.installoption.uninstall"))
      {
         // Both uninstall options use the same page sequence.
         setUninstallationWorkflow();
      }
      else if (option.equals("installer.installoption.uninstall.app"))
      {
         setUninstallationWorkflow();
      }
      else if (option.equals("installer.installoption.update.appserver"))
      {
         setUpdateWorkflow();
         checkForServerTypePage();
      }
      else if (option.equals("installer.installoption.update.convert"))
      {
         setUpdateWorkflow();
         checkForServerTypePage();
      }
      else
      {
         Installer.setInstallType(installType.toString());

         return false;
      }

      return true;
   }

   /**
    * Does nothing before run() has picked a page.
    */
   public void hideUI()
   {
      if (null != _uiPage)
      {
         _uiPage.setVisible(false);
      }
   }

   /**
    * Blocks until a page returns CANCEL or DONE and returns that code. Each display() call drives
    * one step, and NEXT or PREV replace _uiPage through the cached lookups.
    */
   public int run()
   {
      int action = WORKFLOW_NONE;

      _uiPage = getNextPage(null);

      while ((WORKFLOW_CANCEL != action) && (WORKFLOW_DONE != action))
      {
         action = _uiPage.display();
         if (WORKFLOW_NEXT == action)
         {
            _uiPage = getNextPage(_uiPage);
         }
         else if (WORKFLOW_PREV == action)
         {
            _uiPage = getPrevPage(_uiPage);
         }
      }

      return action;
   }

   //------------------------------------------------------------
   // Workflow management
   //------------------------------------------------------------
   protected LinkedList<String> getInitialWorkflow()
   {
      // Pages shown before an install option is picked; later flows start with the same three ids,
      // so the position in the list survives a flow swap.
      return new LinkedList<String>(Arrays.asList(new String[] { "installer.page.welcome",
                                                                 "installer.page.destination",
                                                                 "installer.page.installation" }));
   }

   /**
    * Full install sequence; databasefiles.local is the default database page and setDatabaseRemote
    * swaps it in place.
    */
   protected LinkedList<String> getInstallationWorkflow()
   {
      return new LinkedList<String>(Arrays.asList(new String[] {
         "installer.page.welcome",
         "installer.page.destination",
         "installer.page.installation",
         "installer.page.licenseagreement",
         "installer.page.licensefile",
         "installer.page.jdklocation",
         "installer.page.sharedcontent",
         "installer.page.appserver",
         "installer.page.databaseserver",
         "installer.page.databasepasswords",
         "installer.page.databasefiles.local",
         "installer.page.collabserver",
         "installer.page.mailserver",
         "installer.page.bbpasswords",
         "installer.page.institution",
         "installer.page.server.type",
         "installer.page.summary",
         "installer.page.progress" }));
   }

   protected LinkedList<String> getLicenseWorkflow()
   {
      return new LinkedList<String>(Arrays.asList(new String[] {
         "installer.page.welcome",
         "installer.page.destination",
         "installer.page.installation",
         "installer.page.licensefile",
         "installer.page.summary",
         "installer.page.progress" }));
   }

   protected LinkedList<String> getResultsWorkflow()
   {
      return new LinkedList<String>(Arrays.asList(new String[] { "installer.page.results" }));
   }

   protected LinkedList<String> getUninstallationWorkflow()
   {
      return new LinkedList<String>(Arrays.asList(new String[] {
         "installer.page.welcome",
         "installer.page.destination",
         "installer.page.installation",
         "installer.page.summary",
         "installer.page.progress" }));
   }

   protected LinkedList<String> getUpdateWorkflow()
   {
      return new LinkedList<String>(Arrays.asList(new String[] {
         "installer.page.welcome",
         "installer.page.destination",
         "installer.page.installation",
         "installer.page.summary",
         "installer.page.progress" }));
   }

   /**
    * App-server installs use exactly the full installation flow.
    */
   public void setAppserverWorkflow()
   {
      setInstallationWorkflow();
   }

   /**
    * Loads the full flow, then makes sure the license agreement follows the installation page.
    * With the list above it is already at index 3, so the insert only runs if
    * getInstallationWorkflow is overridden to leave it out.
    */
   public void setInstallationWorkflow()
   {
      _flow = getInstallationWorkflow();

      int i = _flow.indexOf("installer.page.licenseagreement");
      int j = _flow.indexOf("installer.page.installation");

      if ((-1 == i) && (-1 != j))
      {
         _flow.add(j+1, "installer.page.licenseagreement");
      }
   }

   public void setLicenseWorkflow()
   {
      _flow = getLicenseWorkflow();
   }

   /**
    * Full flow without the license agreement page. Calling this also stops the installer's
    * services, so it has a side effect beyond changing the page list.
    */
   public void setReconfigureWorkflow()
   {
      _flow = getInstallationWorkflow();

      int i = _flow.indexOf("installer.page.licenseagreement");
      if (-1 != i)
      {
         _flow.remove(i);
      }

      Installer.installer().stopServices();
   }

   /**
    * Reports reuse the update page sequence.
    */
   public void setReportWorkflow()
   {
      _flow = getUpdateWorkflow();
   }

   /**
    * The results id has no branch in createPage, so that page cannot be built by this class's
    * createPage.
    */
   public void setResultsWorkflow()
   {
      _flow = getResultsWorkflow();
   }

   public void setUninstallationWorkflow()
   {
      _flow = getUninstallationWorkflow();
   }

   public void setUpdateWorkflow()
   {
      _flow = getUpdateWorkflow();
   }

   /**
    * Replaces the remote page id at the same position, so the wizard's place in the flow is kept,
    * and records the choice in the installer properties.
    */
   public void setDatabaseLocal()
   {
      int i;

      i = _flow.indexOf("installer.page.databasefiles.remote");

      if (-1 != i)
      {
         _flow.set(i, "installer.page.databasefiles.local");
      }

      Installer.setProperty("bbinstaller.database.is.remote", "false");
   }

   /**
    * Counterpart of setDatabaseLocal; also sets the remote flag even when neither page id is in
    * the current flow.
    */
   public void setDatabaseRemote()
   {
      int i;

      i = _flow.indexOf("installer.page.databasefiles.local");

      if (-1 != i)
      {
         _flow.set(i, "installer.page.databasefiles.remote");
      }

      Installer.setProperty("bbinstaller.database.is.remote", "true");
   }

   /**
    * Checks to see if server type is in properties file before adding page to the workflow
    */
   private void checkForServerTypePage() {
	   // Any exception from the property lookup or from enableServerTypePage leaves _flow as it
	   // was before the failing step.
	   try {
		   if (null == SetterManager.manager().determineProperty("bbconfig.server.type") ) {
	            // Server.type is not in properties, now add the page to workflow
		     enableServerTypePage();
		   } 
	   } catch (Exception e) {
	      // getter or properties failed - ignore
	   }
   }
   
   /**
    * Adds the server-type page once, just before the summary page, and returns early if it is
    * already present. _flow must contain the summary page; otherwise indexOf gives -1 and add
    * throws IndexOutOfBoundsException.
    */
   public void enableServerTypePage() {
	   if (_flow.contains("installer.page.server.type")) {
	       return;
	   }
	   int insertBefore = _flow.indexOf("installer.page.summary");
	   _flow.add(insertBefore, "installer.page.server.type");
   }
   
   /**
    * Inserts the content-locations page after an anchor page. The anchor is the first one found
    * of: local database files, remote database files, license file, installation. For license,
    * reconfigure and update types it also inserts the content-system password page right after.
    * Example: the license flow has licensefile at index 3, so locations goes to 4 and password to
    * 5, and summary moves to 6. A missing install-type property is treated as a full install,
    * which adds no separate password page.
    */
   public void enableContentSystem()
   {
      String installType = Installer.getProperty("bbinstaller.installation.type");

      if (null == installType)
      {
         installType = "installer.installoption.full.install";
      }

      int i = _flow.indexOf("installer.page.content.locations");
      int j = _flow.indexOf("installer.page.databasefiles.local");
      int k = _flow.indexOf("installer.page.contentsystem.password");

      if (-1 == j)
      {
         j = _flow.indexOf("installer.page.databasefiles.remote");
      }

      if (-1 == j)
      {
         j = _flow.indexOf("installer.page.licensefile");
      }

      if (-1 == j)
      {
         j = _flow.indexOf("installer.page.installation");
      }

      if ((-1 == i) && (-1 != j))
      {
         // The pre-increment moves j to the inserted page, so the password page lands after
         // locations rather than before it.
         _flow.add(++j, "installer.page.content.locations");
      }

      // If locations was already present j is not advanced, and the password page goes in directly
      // after the anchor.
      if ((-1 == k) && (-1 != j))
      {
         if (installType.equals("installer.installoption.license") ||
             installType.equals("installer.installoption.reconfigure") ||
             installType.equals("installer.installoption.update.appserver") ||
             installType.equals("installer.installoption.update.convert"))
         {
            _flow.add(++j, "installer.page.contentsystem.password");
         }
      }

      // Set whether or not any page was inserted; the database passwords page reads this flag when
      // it is first built.
      Installer.setProperty("bbinstaller.contentsystem.licensed", "true");
   }

   /**
    * Removes both content-system pages if present and clears the licensed flag; calling it again
    * has no further effect.
    */
   public void disableContentSystem()
   {
      int i = _flow.indexOf("installer.page.content.locations");

      if (-1 != i)
      {
         _flow.remove(i);
      }

      i = _flow.indexOf("installer.page.contentsystem.password");

      if (-1 != i)
      {
         _flow.remove(i);
      }

      Installer.setProperty("bbinstaller.contentsystem.licensed", "false");
   }

   /**
    * Returns the live list rather than a copy, so changes made by a caller change the wizard's
    * path.
    */
   public List<String> getPages()
   {
      return _flow;
   }

   //------------------------------------------------------------
   // UI abstraction
   //------------------------------------------------------------
   public void displayErrors(Vector<String> errors)
   {
      _factory.displayErrors(errors);
   }

   /**
    * Returns whatever the factory reports about the user's response to the warnings.
    */
   public boolean displayWarnings(Vector<String> warnings)
   {
      return _factory.displayWarnings(warnings);
   }

   /**
    * Option lists come from Strings; they are not stored in this class.
    */
   public Vector<String> getInstallationOptions()
   {
      return Strings.getInstallationOptions();
   }

   public Vector<String> getUpdateOptions()
   {
      return Strings.getUpdateOptions();
   }
}
