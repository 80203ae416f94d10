package com.lorrerex.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Barcode reader started for a result by FragmentItemTransaction. The camera preview is not
 * rebuilt: the screen keeps a placeholder where it would be, and the code is typed into a field
 * instead. The code goes back as CommonStatusCodes.SUCCESS with the Parcelable extra "barcode"
 * (a Barcode whose displayValue and rawValue hold it). Back returns RESULT_CANCELED with no data.
 */
public class ActivityBarcode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        setTitle(getString(R.string.barcodeTitle));

        final EditText eTxtBarcode = (EditText) findViewById(R.id.eTxtBarcode);
        Button btnBarcode = (Button) findViewById(R.id.btnBarcode);
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = eTxtBarcode.getText().toString();
                Barcode barcode = new Barcode();
                barcode.displayValue = code;
                barcode.rawValue = code;
                Intent data = new Intent();
                data.putExtra("barcode", barcode);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        });
    }
}
