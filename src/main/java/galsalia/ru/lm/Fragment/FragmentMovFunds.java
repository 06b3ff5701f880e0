/*
 * Sends a request to move funds from one number to another on behalf of the engineer whose id is
 * stored in the default shared preferences, then reports the server's answer. The click handler
 * checks the id and both numbers, hides the button behind a progress bar and builds a tel3 XML
 * body for the fixed request servtel9. Result takes the response file path or null and reads a
 * single response value through NewSim. Each of its branches brings back the button and hides the
 * progress bar. The views and context are static so that the static Result can reach them.
 */
package galsalia.ru.lm.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import galsalia.ru.lm.Connection;
import galsalia.ru.lm.Model.NewSim;
import galsalia.ru.lm.R;

public class FragmentMovFunds extends Fragment {
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * This field is static so that the static Result can show toasts. Each onCreateView replaces
     * it, together with the static views below.
     */
    private static Context context;

    private static String request;
    private static EditText number_new;
    private static EditText number_old;
    static FloatingActionButton fab;
    static ProgressBar pb;

    public FragmentMovFunds() {

    }

    public static FragmentMovFunds newInstance(String param1, String param2) {
        FragmentMovFunds fragment = new FragmentMovFunds();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mov_funds, container, false);
        number_new = (EditText) v.findViewById(R.id.number_new);
        number_old = (EditText) v.findViewById(R.id.number_old);
        context = v.getContext();
        // Every request sent from this screen uses this one request name.
        request = "servtel9";
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The id is read once, when the view is built; the click handler checks this captured
        // value.
        final String userid = sp.getString("userid", null);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        pb = (ProgressBar) v.findViewById(R.id.progressBar);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id must be at least 9 characters long, and each number at least 10. For
                // example, 9001234567 passes, while 900123456 is refused with a toast.
                if (userid != null && userid.length() > 8) {
                    if (number_new.getText() != null && number_old.getText() != null &
                            number_new.getText().length() > 9 && number_old.getText().length() > 9) {
                        // Hidden until Result restores the button, which it does on every branch.
                        fab.setVisibility(View.INVISIBLE);
                        pb.setVisibility(View.VISIBLE);
                        // The Russian property names mean transfer-from, transfer-to and employee.
                        // Both numbers are inserted exactly as typed. The employee value is the
                        // userid preference read again at this point, with NULL used if it is
                        // unset.
                        String text = "<tel3>\n" +
                                "\t<tel2>\n" +
                                "\t\t<PROPERTY NAME=\"ПерекинутьС\">\n" +
                                "\t\t\t<VALUE>"+number_old.getText()+"</VALUE>\n" +
                                "\t\t</PROPERTY>\n" +
                                "\t\t<PROPERTY NAME=\"ПерекинутьНа\">\n" +
                                "\t\t\t<VALUE>"+number_new.getText()+"</VALUE>\n" +
                                "\t\t</PROPERTY>\n" +
                                "\t\t<PROPERTY NAME=\"Сотрудник\">\n" +
                                "\t\t\t<VALUE>"+sp.getString("userid", "NULL")+"</VALUE>\n" +
                                "\t\t</PROPERTY>\n" +
                                "\t</tel2>\n" +
                                "</tel3>";
                        Call1C(request, text);
                    }
                    else
                        Toast.makeText(context, "Не корректно заполнены поля!", Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(context, "Не корректно заполнен id Инженера", Toast.LENGTH_SHORT).show();
            }

        });
        return v;
    }

    /**
     * Posts the XML under the request name through Connection, using the context saved from the
     * view.
     */
    private static void Call1C(String request, String text)
    {
        new Connection(5, context, request).execute(text);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * in is the response file path, or null when the server did not answer. NewSim extracts one
     * response string, and a null string counts as an unrecognized reply.
     */
    public static void Result(String in)
    {
        if (in != null) {
            final File fileResponse = new File(in);
            NewSim newSim = new NewSim(fileResponse);
            String resp = newSim.GetResponse();
            if (resp != null) {
                // On success, the reply text is added to the message and both number fields are
                // cleared, so the next press needs new input.
                Toast.makeText(context, "Перемещение средств выполнено в " + resp, Toast.LENGTH_LONG).show();
                number_new.setText(null);
                number_old.setText(null);
                fab.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            } else {
                Toast.makeText(context, "Ответ сервера не распознан", Toast.LENGTH_LONG).show();
                fab.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            }
        } else {
            Toast.makeText(context, "Нет ответа от сервера", Toast.LENGTH_LONG).show();
            fab.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
