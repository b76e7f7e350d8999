package com.mivorio.dev658380.app648075;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging library's application base class, which no registry
 * serves. Push messaging is not rebuilt: this is a plain Application so that MivorioApplication
 * runs.
 */
public class AirBopApplication extends Application {
}
