/*
 * Validates the administrator and institution details. Each of the eight listed settings must be
 * non-empty, the admin email must parse as an internet address, and the institution type must
 * match an entry of BbConfig._instTypes, ignoring case. Any other setting passes with a warning.
 */
package blackboard.installer.validation;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class InstitutionInfoValidator
    extends Validator
{
    private static final List<String> _properties = Arrays.asList(new String[] {
        "bbconfig.admin.name",
        "bbconfig.admin.email",
        "bbconfig.inst.city",
        "bbconfig.inst.country",
        "bbconfig.inst.name",
        "bbconfig.inst.state",
        "bbconfig.inst.type",
        "bbconfig.inst.zip",
    });

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#properties()
     */
    public List<String> properties()
    {
        return _properties;
    }

    /* (non-Javadoc)
     * @see blackboard.installer.validation.Validator#validate(java.lang.String)
     */
    public boolean validate(String setting)
    {
        if (!setting.equals ("bbconfig.admin.name") &&
            !setting.equals ("bbconfig.admin.email") &&
            !setting.equals ("bbconfig.inst.city") &&
            !setting.equals ("bbconfig.inst.country") &&
            !setting.equals ("bbconfig.inst.name") &&
            !setting.equals ("bbconfig.inst.state") &&
            !setting.equals ("bbconfig.inst.type") &&
            !setting.equals ("bbconfig.inst.zip"))
        {
            // Everything else should pass, but if it isn't something we know what to do
            // with, log a warning
            Installer.logger().warning(Strings.formatString("installer.validate.unknown.property", setting));
            return true;
        }
        // Only the eight listed settings reach here; each must have a non-empty value.
        String propertyValue = Installer.getIfInstantiated(setting);
        if (isEmptyPropertyValue(propertyValue))
        {
            setEmptyPropertyError(setting);
            return false;
        }
        if (setting.equals("bbconfig.admin.email"))
        {
            try
            {
                // InternetAddress parses the value and validate applies its syntax check; either
                // step throws AddressException on a malformed address, which becomes the
                // invalid-email error.
                InternetAddress ia = new InternetAddress(propertyValue);
                ia.validate();
            }
            catch(AddressException ae)
            {
                setError(setting, Strings.formatString("installer.invalid.email.address", propertyValue));
                return false;
            }
        }
        if (setting.equals ("bbconfig.inst.type"))
        {
            // Matching ignores case and stores the list's own spelling, e.g. an entry "College"
            // turns input "college" into "College". A value matching no entry is an error.
            for (String type : BbConfig._instTypes)
            {
                if (type.toLowerCase().equals(propertyValue.toLowerCase()))
                {
                    Installer.setProperty (setting, type);
                    return true;
                }
            }
            setError(setting, Strings.getString("installer.invalid.institution.type"));
            return false;
        }
        // Other listed settings need only a non-empty value.
        return true;
    }
}
