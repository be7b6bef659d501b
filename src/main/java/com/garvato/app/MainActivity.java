/*
 * Starts the app's bridge activity: shows the splash screen, registers the four custom plugins,
 * runs the base setup, then enables edge-to-edge display.
 */
package com.garvato.app;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installer le splash screen avant super.onCreate()
        SplashScreen.installSplashScreen(this);
        // Registration comes before super.onCreate so the bridge built there includes these
        // plugins.
        registerPlugin(GarvatoSessionPlugin.class);
        registerPlugin(GarvatoIdentityPlugin.class);
        registerPlugin(GarvatoAlertsPlugin.class);
        registerPlugin(GarvatoDocumentsPlugin.class);
        super.onCreate(savedInstanceState);
        // Forcer l'affichage edge-to-edge
        EdgeToEdge.enable(this);
    }
}
