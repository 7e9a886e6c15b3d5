// Stand-in for droid4me's Persistence, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.cache;

/**
 * Numbered persistence instances, created through {@link #IMPLEMENTATION_FQN} from the static settings the application
 * assigns. A new set of instances is started whenever the application assigns new {@link #CACHE_DIRECTORY_PATHS}.
 */
public abstract class Persistence
{

  public static final class PersistenceException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause)
    {
      super(cause);
    }

  }

  /**
   * A stored value and the time it was written at.
   */
  public static final class Entry
  {

    public final byte[] contents;

    public final long lastUpdate;

    public Entry(byte[] contents, long lastUpdate)
    {
      this.contents = contents;
      this.lastUpdate = lastUpdate;
    }

  }

  public static String[] CACHE_DIRECTORY_PATHS;

  public static int INSTANCES_COUNT;

  public static String IMPLEMENTATION_FQN;

  private static String[] instancesDirectoryPaths;

  private static Persistence[] instances;

  public static synchronized Persistence getInstance(int position)
  {
    if (instancesDirectoryPaths != CACHE_DIRECTORY_PATHS)
    {
      instancesDirectoryPaths = CACHE_DIRECTORY_PATHS;
      instances = new Persistence[INSTANCES_COUNT];
    }
    if (instances[position] == null)
    {
      try
      {
        instances[position] = (Persistence) Class.forName(IMPLEMENTATION_FQN).getConstructor(String.class, int.class).newInstance(
            CACHE_DIRECTORY_PATHS[position], position);
      }
      catch (ReflectiveOperationException exception)
      {
        throw new IllegalStateException("Cannot create the persistence instance " + position, exception);
      }
    }
    return instances[position];
  }

  /**
   * @return the stored entry, or {@code null} if nothing is stored under that URI
   */
  public abstract Entry read(String uri)
      throws PersistenceException;

  public abstract void write(String uri, byte[] contents, long lastUpdate)
      throws PersistenceException;

  public abstract void remove(String uri)
      throws PersistenceException;

}
