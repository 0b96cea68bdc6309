/*
 * Starts AIQKit with fixed app id and key and the URL from its intent, builds a vertical layout of
 * a title view above a Scan button, then decodes the picture file named by the other extra and
 * sends it to matchImage. The answer is delivered on the main thread, where the title shows the
 * match's title, "No match" for a NotFoundException, or the error text for anything else.
 */
package tech.cytetro.kit.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.android.schedulers.AndroidSchedulers;

import tech.cytetro.kit.AIQKit;
import tech.cytetro.kit.core.api.NotFoundException;

/**
 * The example app: starts AIQKit against the service URL it is given, sends a picture with
 * matchImage and shows the title that comes back; its button opens the SDK's scanner.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_API_URL = "api_url";
    public static final String EXTRA_PICTURE = "picture";

    /**
     * Package-private so ExampleHost, in the same package, can read the title and click the
     * button.
     */
    TextView titleView;
    Button scanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before matchImage, and ExampleHost reads the configured URL back from App
        // right after setup.
        AIQKit.init(this, "example-app", "example-key", getIntent().getStringExtra(EXTRA_API_URL));

        titleView = new TextView(this);
        scanButton = new Button(this);
        scanButton.setText("Scan");
        scanButton.setOnClickListener(v -> AIQKit.startScanner(this));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        layout.addView(scanButton);
        setContentView(layout);

        // decodeFile returns null for a path it cannot decode, and that null is passed on to
        // matchImage as is.
        Bitmap picture = BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_PICTURE));
        AIQKit.matchImage(picture)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(match -> titleView.setText(match.getTitle()),
                        error -> titleView.setText(error instanceof NotFoundException ? "No match" : "Error: " + error));
    }
}
