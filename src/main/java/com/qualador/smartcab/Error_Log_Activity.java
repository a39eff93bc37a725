/*
 * Lists every row of the error_log table and lets the user copy a message or empty the log.
 * onCreate fills an ArrayList once through errorLog_LoadData and hands it to
 * errorLog_CustomAdapter, which binds each row object to the views of one list item. The reset
 * button asks for confirmation, calls DropCreateTable on error_log and finishes the activity, so
 * the list on screen is never refreshed in place.
 */
package com.qualador.smartcab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class Error_Log_Activity extends AppCompatActivity {
    int lnPosition;
    EditText errorLog_EditText;
    TextView id_TextView;
    TextView date_TextView;
    TextView methode_TextView;
    Button ResetCmd;
    Button CloseCmd;
    MySQL oSQL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_log);
        // Used only by the reset dialog; errorLog_LoadData opens and closes its own MySQL
        // instance.
        oSQL = new MySQL(this);
        setTitle("Error logs");

        ArrayList<errorLog_Class> errorLog_ArrayList = new ArrayList<>();
        // Runs once per creation, synchronously on the UI thread, before the adapter is built.
        errorLog_LoadData(this, errorLog_ArrayList);
        errorLog_CustomAdapter errorLog_Adapter = new errorLog_CustomAdapter(errorLog_ArrayList);
        ListView listView = findViewById(R.id.errorLog_ListView);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(errorLog_Adapter);

        ResetCmd = findViewById(R.id.ResetCmd);
        CloseCmd = findViewById(R.id.CloseCmd);
        CloseCmd.setOnClickListener(view -> {
            finish();
        });

        ResetCmd.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) keeps back presses and outside taps from dismissing the dialog,
            // so it closes only through Yes or No.
            builder.setMessage(R.string.delete_error_log_ask)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        oSQL.DropCreateTable("error_log");
                        Toast.makeText(this,R.string.done,Toast.LENGTH_SHORT).show();
                        // Finishing right after the reset leaves this screen instead of showing
                        // the stale list.
                        finish();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> System.out.println("Exportation annuler"));
            AlertDialog alert = builder.create();
            alert.setTitle("Warning question ?");
            alert.show();
        });
    }

    /**
     * Appends rows to the caller's list without clearing it, in the order the query returns them,
     * and closes both cursor and connection before returning. An empty table only shows a toast
     * and leaves the list as it was. The SELECT column order fixes the indexes 0 to 3 read below.
     */
    public static void errorLog_LoadData(Context context, ArrayList<errorLog_Class> myArrayList) {
        MySQL oSQL = new MySQL(context);

        String lcSQLCmd = "SELECT Id, DateModi, Methode, ErrorMes FROM error_log";
        Cursor cursor = oSQL.Select(lcSQLCmd);
        if (cursor.getCount() == 0) {
            Toast.makeText(context, "No Log errors !", Toast.LENGTH_SHORT).show();
        } else {
            // The count check above means a first row exists, so the do/while reads at least one
            // row.
            cursor.moveToFirst();
            do {
                int lnId = cursor.getInt(0);
                String lcDateModi = cursor.getString(1);
                String lcMethode = cursor.getString(2);
                String lcErrorMes = cursor.getString(3);
                myArrayList.add(new errorLog_Class(lnId, lcDateModi, lcMethode, lcErrorMes));
            } while (cursor.moveToNext());
        }
        cursor.close();
        oSQL.close();
    }

    /**
     * Holds one error_log row; the adapter reads its fields directly.
     */
    public static class errorLog_Class {
        int Id;
        String DateModi;
        String Methode;
        String ErrorMes;

        public errorLog_Class(int id, String dateModi, String methode, String errorMes) {
            this.Id = id;
            this.DateModi = dateModi;
            this.Methode = methode;
            this.ErrorMes = errorMes;
        }

    }

    /**
     * Declared as an inner class so it can use the activity's getLayoutInflater, getSystemService
     * and view fields.
     */
    class errorLog_CustomAdapter extends BaseAdapter {

        ArrayList<errorLog_Class> errorLog_ArrayList;

        public errorLog_CustomAdapter(ArrayList<errorLog_Class> errorLog_ArrayList) {
            this.errorLog_ArrayList = errorLog_ArrayList;
        }

        @Override
        public int getCount() {
            return errorLog_ArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the row's Id boxed as an Integer, not the row object.
            return errorLog_ArrayList.get(i).Id;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();
            // A recycled convertView is reused as is; a new item is inflated only when none is
            // passed.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.error_log_layout, parent, false);
            }

            // These lookups write the activity's fields, so after binding they point at the last
            // row drawn; each call finds them again from convertView before use.
            id_TextView = convertView.findViewById(R.id.id_textView);
            date_TextView = convertView.findViewById(R.id.date_textView);
            methode_TextView = convertView.findViewById(R.id.methode_textView);
            errorLog_EditText = convertView.findViewById(R.id.errorLog_EditText);

            lnPosition = position;
            // For example, Id 7 is shown as "Error #7".
            String lcId = "Error #" + errorLog_ArrayList.get(position).Id;
            String lcDateModi = errorLog_ArrayList.get(position).DateModi;
            String lcMethode = errorLog_ArrayList.get(position).Methode;
            String lcErrorMes = errorLog_ArrayList.get(position).ErrorMes;

            id_TextView.setText(lcId);
            date_TextView.setText(lcDateModi);
            methode_TextView.setText(lcMethode);
            errorLog_EditText.setText(lcErrorMes);
            // The listener is set on every bind and captures lcErrorMes, so a recycled item copies
            // the message of the row it currently shows.
            errorLog_EditText.setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Error",lcErrorMes);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(Error_Log_Activity.this,"Copied to clip bord",Toast.LENGTH_SHORT).show();
            });

            return convertView;
        }

    }

}
