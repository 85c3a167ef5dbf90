// Stand-in for the support library's ActionBar: written for this project, wraps the framework
// android.app.ActionBar. The obfuscated names PodcastPreferences calls map to framework display
// options: a() shows the home area, b() shows the title, a(boolean) home-as-up, b(boolean) the
// home button, c(boolean) the logo, a(int) the title.
package android.support.v7.app;

public class ActionBar {

    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home area (icon / up affordance). */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean homeButtonEnabled) {
        bar.setHomeButtonEnabled(homeButtonEnabled);
    }

    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
