package android.com.atlascopco;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * README's start command (mvn test -Dtest=StartApp): starts the app from the manifest's launcher
 * activity and writes a screenshot and a text dump of each screen that shows into target/start.
 * Where the first launch asks to get started, it taps that button as a user would. Settings of the
 * run: -Dstart.qualifiers=de-rDE (the device's locale and screen, as Robolectric's qualifiers),
 * -Dstart.taps="Settings;Scan your QR code;search:A123;Back" (what the user then does, in order: tap
 * the drawer item or the view with that label, type into the search field and press the keyboard's
 * action, press Back, "Add account" or "Sign in": see AppRunner.act), -Dstart.servers=none (leave
 * the stand-in servers of stubs/server stopped).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File out = new File(System.getProperty("start.out", "target/start"));
    private int screens;
    private int opened;
    private int toasts;

    @Test
    public void start() throws IOException {
        ShadowLog.stream = System.out;
        out.mkdirs();
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        if (!System.getProperty("start.servers", "").equals("none")) {
            AppRunner.server("RegionsServer", true);
            AppRunner.server("GraphServer", true);
        }
        AppRunner app = AppRunner.launch();
        Activity shown = app.idleFor(Duration.ofSeconds(2));
        save(app, shown);
        View getStarted = shown.findViewById(R.id.bLogin);
        if (getStarted != null && getStarted.isShown()) {
            getStarted.performClick();
            shown = app.idleFor(Duration.ofSeconds(2));
            save(app, shown);
        }
        for (String step : System.getProperty("start.taps", "").split(";")) {
            if (step.isEmpty()) continue;
            System.out.println("Step: " + step);
            shown = app.act(step.trim());
            save(app, shown);
        }
        if (app.accountAnswer != null) System.out.println("Add account answered: " + app.accountAnswer);
        for (Account account : AccountManager.get(shown.getApplication()).getAccountsByType(Config.ACCOUNT_TYPE)) {
            String token = AccountManager.get(shown.getApplication()).peekAuthToken(account, Config.TOKEN_TYPE);
            System.out.println("Account: " + account.name + ", token under \"full\": " + (token != null ? token : "none"));
        }
        System.out.println("Screen shown: " + shown.getClass().getSimpleName() + " (files in " + out + ")");
    }

    private void save(AppRunner app, Activity activity) throws IOException {
        if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        for (; opened < app.external.size(); opened++) {
            Intent intent = app.external.get(opened);
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) intent = inner;
            System.out.println("Opened outside the app: " + intent.getAction() + " " + intent.getData() + " " + intent.getExtras());
        }
        String name = ++screens + "-" + activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            dump(root, "", text);
        }
    }

    private static void dump(View view, String indent, PrintWriter text) {
        if (!view.isShown()) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // An id made in code has no name.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        text.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", text);
        }
    }
}
