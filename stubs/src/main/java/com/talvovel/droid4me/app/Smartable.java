// Stand-in for the droid4me Smartable type of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.app;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * A screen which goes through the {@link LifeCycle} steps and holds an aggregate.
 *
 * @param <AggregateClass> the type of the aggregate
 */
public interface Smartable<AggregateClass>
    extends Smarted<AggregateClass>, LifeCycle
{

  Logger log = LoggerFactory.getInstance(Smartable.class);

}
