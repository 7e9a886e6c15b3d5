// Stand-in for droid4me's ConfigurationLoader, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.config;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

public final class ConfigurationLoader
{

  public static final class ConfigurationFactory
  {

    public enum ConfigurationLocation
    {
      Assets
    }

    public enum ConfigurationFormat
    {
      Properties
    }

    private static Context context;

    public static void initialize(Context context)
    {
      ConfigurationFactory.context = context;
    }

    /**
     * Creates a {@code theClass} instance and sets each of its non-static, non-final, non-transient fields whose name is a
     * key of the {@code .properties} asset at {@code path}; the other fields keep their initial value.
     */
    public static <T> T load(ConfigurationLocation location, ConfigurationFormat format, String path, Class<T> theClass)
    {
      try
      {
        final Properties properties = new Properties();
        final InputStream inputStream = context.getAssets().open(path);
        try
        {
          properties.load(new InputStreamReader(inputStream, "UTF-8"));
        }
        finally
        {
          inputStream.close();
        }
        final T configuration = theClass.getDeclaredConstructor().newInstance();
        for (Field field : theClass.getDeclaredFields())
        {
          final String value = properties.getProperty(field.getName());
          if (value == null || (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) != 0)
          {
            continue;
          }
          field.setAccessible(true);
          if (field.getType() == int.class)
          {
            field.setInt(configuration, Integer.parseInt(value.trim()));
          }
          else if (field.getType() == boolean.class)
          {
            field.setBoolean(configuration, Boolean.parseBoolean(value.trim()));
          }
          else
          {
            field.set(configuration, value);
          }
        }
        return configuration;
      }
      catch (Exception exception)
      {
        throw new IllegalStateException("Cannot load the configuration from the asset '" + path + "'", exception);
      }
    }

  }

}
