// Stand-in for the support library's ActionBar: the shrunk, renamed members the app calls, each handed
// on to the framework action bar it wraps.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** show() */
    public void a() {
        bar.show();
    }

    /** Shows the title: setDisplayShowTitleEnabled(true). */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** setDisplayHomeAsUpEnabled(boolean): the up button. */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled(boolean) */
    public void b(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    /** setDisplayShowCustomEnabled(boolean): a custom view in place of the title. */
    public void c(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    /** setTitle(CharSequence) */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
