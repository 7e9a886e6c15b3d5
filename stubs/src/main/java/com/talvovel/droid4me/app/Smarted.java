// Stand-in for the droid4me Smarted type of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.app;

/**
 * An object which holds an aggregate, the helper object attached to it by the interceptor.
 *
 * @param <AggregateClass> the type of the aggregate
 */
public interface Smarted<AggregateClass>
{

  AggregateClass getAggregate();

  void setAggregate(AggregateClass aggregate);

}
