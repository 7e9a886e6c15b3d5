// Stand-in for droid4me's WithCacheWSUriStreamParser, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.ws;

public final class WithCacheWSUriStreamParser
{

  /**
   * The value is kept in the persistence under the key given with its request.
   */
  public static final class SimpleIOStreamerSourceKey<ParameterType>
      implements WSUriStreamParser.KeysAggregator<ParameterType>
  {

    public static <ParameterType> SimpleIOStreamerSourceKey<ParameterType> fromUriStreamerSourceKey(
        WebServiceClient.HttpCallTypeAndBody source, ParameterType parameter)
    {
      return new SimpleIOStreamerSourceKey<ParameterType>(source, parameter);
    }

    private final WebServiceClient.HttpCallTypeAndBody source;

    public final ParameterType parameter;

    private SimpleIOStreamerSourceKey(WebServiceClient.HttpCallTypeAndBody source, ParameterType parameter)
    {
      this.source = source;
      this.parameter = parameter;
    }

    @Override
    public WebServiceClient.HttpCallTypeAndBody getSourceLocator()
    {
      return source;
    }

    @Override
    public String getIOStreamerUri()
    {
      return String.valueOf(parameter);
    }

  }

}
