/*
 * Shows the user's integral value and wires three layouts to listeners that switch on the view id:
 * back closes, and the other two open IntegralCenterActivity and IntegralRecordActivity through
 * the app helper with no extras.
 */
package com.talvovio.tmk.ui.uc;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;

public class IntegralActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);

        ConstraintLayout cl = (ConstraintLayout) findViewById(R.id.clBack_Bg);
        // Each layout gets its own listener instance, but all run the same switch.
        cl.setOnClickListener(new NavClickListener());

        cl = (ConstraintLayout) findViewById(R.id.clUC_Integral_Zx);
        cl.setOnClickListener(new NavClickListener());

        cl = (ConstraintLayout) findViewById(R.id.clUC_Integral_JfJl);
        cl.setOnClickListener(new NavClickListener());

        TextView tvIntegral = (TextView) findViewById(R.id.tvUC_Integral);
        // Double.toString formats the value, so 120 is shown as "120.0".
        tvIntegral.setText(Double.toString(app.user.userInterval));
    }

    class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Views other than these three ids do nothing.
            switch (view.getId()) {
                case R.id.clBack_Bg:
                    finish();
                    break;
                case R.id.clUC_Integral_Zx:
                    app.startActivityWithExtras(IntegralCenterActivity.class, null);
                    break;
                case R.id.clUC_Integral_JfJl:
                    app.startActivityWithExtras(IntegralRecordActivity.class, null);
                    break;
            }
        }
    }
}
