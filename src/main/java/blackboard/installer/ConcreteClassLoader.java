package blackboard.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for loading an arbitrary set of classes extending a given root abstract class.
 * <p>
 */
public class ConcreteClassLoader
{

  /** Given an abstract class, return a list of concrete implementations. */
  public static <T> List<T> loadConcreteClasses(Class<T> abstractClass) throws 
      ClassNotFoundException, IOException, IllegalAccessException, InstantiationException
  {

    List<T> concreteList = new ArrayList<T>();
    
    String pkg = abstractClass.getPackage().getName();
    ClassLoader loader = abstractClass.getClassLoader();
    Archiver archiver = Installer.archiver();
    
    // Lists the archive entries under the package path, for example "blackboard/installer/steps".
    List<String> classes = archiver.list(pkg.replace('.', '/'),true);
    
    for (int i = 0; i < classes.size(); i++)
    {
      String cl = classes.get(i);
      
      // Include only .class entries
      if (!cl.endsWith(".class")) continue;
      
      // Strip the ".class" extension
      cl = cl.substring(0,cl.length() - ".class".length());
      
      // For example, "blackboard/installer/steps/Foo.class" becomes the class name
      // "blackboard.installer.steps.Foo".
      cl = cl.replace('/', '.');
      
      // Every listed class is loaded and checked, including the abstract class itself. Its own
      // superclass chain never names it, so it is not instantiated.
      Class<?> concreteClass = loader.loadClass(cl);
      T concreteObject = getConcreteObject(abstractClass, concreteClass);
      if (null != concreteObject) concreteList.add(concreteObject);
    }
    
    return concreteList;

  }

  private static <T> T getConcreteObject(Class<T> abstractClass, Class<?> concreteClass) throws
      IllegalAccessException, InstantiationException
  {
    Class<?> parent = concreteClass.getSuperclass();
    while (null != parent)
    {
      // Classes are compared by name rather than with isAssignableFrom. Any match must be concrete
      // and have an accessible no-arg constructor, or newInstance throws and the whole load stops.
      if (parent.getName().equals(abstractClass.getName()))
      {
        // We know this is a subclass of 'abstractClass' and hence of type 'T' by definition.
        @SuppressWarnings("unchecked")
        Class<T> knownConcreteClass = (Class<T>)concreteClass;
        return knownConcreteClass.newInstance();
      }
      parent = parent.getSuperclass();
    }

    // Try also looking at interface classes
    Class<?>[] interfaces = concreteClass.getInterfaces();
    // Only interfaces declared directly on this class are checked. Interfaces inherited through
    // superclasses or superinterfaces are not matched.
    for (int i = 0; i < interfaces.length; i++)
    {
      if (interfaces[i].getName().equals(abstractClass.getName()))
      {
        // we know this is an implementation of 'abstractClass', and hence is of type 'T' by definition.
        @SuppressWarnings("unchecked")
        Class<T> knownConcreteClass = (Class<T>)concreteClass;
        return knownConcreteClass.newInstance();
      }
    }
    return null;
  }

}
