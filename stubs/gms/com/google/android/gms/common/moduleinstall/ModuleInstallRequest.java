// Stand-in for Google Play services' module install request. The stand-in scanner needs no module,
// so the APIs asked for are not kept.
package com.google.android.gms.common.moduleinstall;

public final class ModuleInstallRequest {
    private ModuleInstallRequest() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder addApi(Object api) { return this; }

        public ModuleInstallRequest build() { return new ModuleInstallRequest(); }
    }
}
