// Stand-in for the Iris shaders mod's API (IrisApi), written for Hindsight's stand-in game: one
// switch that says whether a shader pack is in use. A shader pack is in use from the start.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private final IrisApiConfig config = new IrisApiConfig();

    private IrisApi() {}

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return config.enabled; }

    public IrisApiConfig getConfig() { return config; }
}
