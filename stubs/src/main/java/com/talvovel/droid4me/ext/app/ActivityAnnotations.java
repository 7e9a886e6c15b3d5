// Stand-in for the droid4me ActivityAnnotations of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.ext.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations read from the screen classes when their aggregate is created.
 */
public final class ActivityAnnotations
{

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface ActivityAnnotation
  {

  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface FragmentAnnotation
  {

  }

  private ActivityAnnotations()
  {
  }

}
