package com.mivorio.dev658380.app648075;

/**
 * Base of the dashboard screens, a sibling variant of the plain screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
