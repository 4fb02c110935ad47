/*
 * Shows the cached account balance and links to four screens: top-up, withdraw, withdrawal records
 * and account records. One NavClickListener serves all four entries and picks the target by the
 * clicked view's id. Only the withdraw screen is started for a result.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;

public class BalanceActivity extends BaseActivity {

    private ConstraintLayout rechargeLayout;
    private TextView balanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        ConstraintLayout clBack = (ConstraintLayout)findViewById(R.id.clUC_Balance_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rechargeLayout = (ConstraintLayout)findViewById(R.id.clUC_Balance_Cz);
        // All four entries get their own NavClickListener instance, but each one dispatches the
        // same way, by view id.
        rechargeLayout.setOnClickListener(new NavClickListener());

        // A userGrade of -1 hides the top-up entry. Any other value shows it.
        if (app.user.userGrade == -1) rechargeLayout.setVisibility(View.GONE);
        else rechargeLayout.setVisibility(View.VISIBLE);

        ConstraintLayout clTx = (ConstraintLayout)findViewById(R.id.clUC_Balance_Tx);
        clTx.setOnClickListener(new NavClickListener());

        ConstraintLayout clTxJl = (ConstraintLayout)findViewById(R.id.clUC_Balance_TxJl);
        clTxJl.setOnClickListener(new NavClickListener());

        ConstraintLayout clZhmx = (ConstraintLayout)findViewById(R.id.clUC_Balance_Zhmx);
        clZhmx.setOnClickListener(new NavClickListener());

        balanceText = (TextView)findViewById(R.id.tvUC_Balance);
        // Double.toString prints the raw value, so a balance of 12.5 shows as "12.5", not with two
        // decimals.
        balanceText.setText(Double.toString(app.user.userSave));
    }

    @Override
    protected void onResume() {

        // Read again on every resume, so a balance changed in app.user by another screen is shown
        // on return.
        balanceText.setText(Double.toString(app.user.userSave));

        super.onResume();
    }

    /**
     * Only the four ids below are handled. A click from any other view does nothing.
     */
    class NavClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.clUC_Balance_Cz:
                    app.startActivityWithExtras(AddMoneyActivity.class, null);
                    break;
                case R.id.clUC_Balance_Tx:
                    Intent intent = new Intent(BalanceActivity.this, WithdrawActivity.class);
                    // Started for a result with the withdraw request code. The balance itself is
                    // refreshed by onResume.
                    startActivityForResult(intent, app.getWithdrawRequestCode());
                    break;
                case R.id.clUC_Balance_TxJl:
                    app.startActivityWithExtras(WithdrawRecordActivity.class, null);
                    break;
                case R.id.clUC_Balance_Zhmx:
                    app.startActivityWithExtras(AccountRecordActivity.class, null);
                    break;

            }
        }
    }
}
