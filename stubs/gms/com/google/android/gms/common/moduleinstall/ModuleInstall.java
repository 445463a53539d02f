// Stand-in for Google Play services' module install client: Robolectric has no Google Play
// services, and this stand-in's scanner needs no module, so every install completes at once.
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class ModuleInstall {
    private ModuleInstall() {}

    public static ModuleInstall getClient(Context context) { return new ModuleInstall(); }

    public Task<Void> installModules(ModuleInstallRequest request) { return Task.succeeded(null); }
}
