/*
 * Lets the user pick a search type, type a query and look up SIM card records, then shows each
 * record found as a multi-line entry in a list. The button handler checks the query length for the
 * chosen type, swaps the button for a progress bar, wraps the query in a tel2 element and passes
 * it, with the matching request name, to Connection. Result takes the reply as a response file
 * path or null and parses it with FoundSim. Each of its branches shows the button again and hides
 * the progress bar. The views and context are kept in static fields set by onCreateView, because
 * Result is static and reaches the screen only through them.
 */
package galsalia.ru.lm.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import galsalia.ru.lm.Connection;
import galsalia.ru.lm.Model.FoundSim;
import galsalia.ru.lm.Object.SimCard;
import galsalia.ru.lm.R;

public class FragmentFoundSim extends Fragment {
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * These are static so that the static Result can reach the screen. Each onCreateView
     * overwrites them, so Result always updates the most recently created view.
     */
    private static Context context;
    private static ListView listInfoSim;
    private static ArrayList<SimCard> listDocument;
    private static ArrayList<String> listSimCard;
    private static String request;
    private static String text;

    /**
     * Spinner labels: three search types, then a prompt at index 3 that means no type is chosen.
     * Indices 0 to 2 also index list_requset and the lengthText array in the click handler, so all
     * three lists must keep the same order.
     */
    String[] list_type_reg = {"Поиск по IMEI", "Поиск по абонентскому номеру симкарты",
            "Поиск по номеру терминала","-Выберите тип запроса-"};
    String[] list_requset = {"servtel7", "servtel6","servtel11"};
    Spinner selectTypeFound;

    EditText textRequset;

   static FloatingActionButton fab;
    static ProgressBar pb;


    public FragmentFoundSim() {
        // Required empty public constructor
    }

    /**
     * The arguments go into a Bundle, which the framework keeps when it re-creates the fragment;
     * onCreate reads them back.
     */
    public static FragmentFoundSim newInstance(String param1, String param2) {
        FragmentFoundSim fragment = new FragmentFoundSim();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_found_sim, container, false);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        pb = (ProgressBar) v.findViewById(R.id.progressBar);
        context = v.getContext();
        textRequset = (EditText) v.findViewById(R.id.req);
        listInfoSim = (ListView) v.findViewById(R.id.list_info);
        selectTypeFound = (Spinner) v.findViewById(R.id.type_req);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(v.getContext(),
                android.R.layout.simple_spinner_item, list_type_reg);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectTypeFound.setAdapter(adapter);
        // The spinner starts on the prompt entry, so the button refuses to search until the user
        // picks a type.
        selectTypeFound.setSelection(3);
        selectTypeFound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking another search type clears the results shown for the previous query.
                listInfoSim.setAdapter(null);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Old results are cleared on every press, even when the checks below then refuse
                // the query.
                listInfoSim.setAdapter(null);
               int position = selectTypeFound.getSelectedItemPosition();
                if (position != 3) {
                    // Minimum query length for each search type, using the spinner index. For
                    // example, type 1 needs at least 11 characters, so a 10-character number shows
                    // the snackbar and sends nothing.
                    int[] lengthText = {20, 11, 7};
                    if (textRequset.getText().length() < lengthText[position])
                        Snackbar.make(v, "Длина запроса должна быть минимум " + lengthText[position] + " символов", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    else {
                        // The button stays hidden until Result shows it again, so no second
                        // request can be started while one is pending.
                        fab.setVisibility(View.INVISIBLE);
                        pb.setVisibility(View.VISIBLE);
                        request = list_requset[position];
                       // For type 1 and the input 12345678901, the body becomes
                       // <tel2>12345678901</tel2> and the request name is list_requset[1].
                       text = "<tel2>"  + textRequset.getText().toString() + "</tel2>";
                        Call1C(request, text);
                    }
                }
                else
                    Snackbar.make(v, "Нужно выбрать тип запроса", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }
        });
        return v;
    }
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    /**
     * Sends the body under the given request name through Connection, using the context saved in
     * onCreateView.
     */
    private static void Call1C(String request, String text)
    {
        new Connection(1, context, request).execute(text);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails with an exception at
        // attach time.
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
     * in is the path of the response file, or null when there was no reply. Each SimCard becomes
     * one list line made of six labelled fields separated by blank lines.
     */
    public static void Result(String in)
    {
        if (in != null) {
            Log.d("linker", in);
            final File file = new File(in);
            // FoundSim parses the file. GetList may give null or an empty list, and both cases are
            // reported to the user as no results.
            FoundSim foundSim = new FoundSim(file);
            listDocument = foundSim.GetList();
            if (listDocument != null && listDocument.size() > 0) {
                Log.d("linker", String.valueOf(listDocument.size()));
                listSimCard = new ArrayList<String>();
                for (SimCard s : listDocument) {
                    listSimCard.add("Номер сим-карты: " + s.getNumber() + "\n" +
                            "\nIMEI: " + s.getImei() + "\n" +
                            "\nОператор: " + s.getProvider() + "\n" +
                            "\nКлиент: " + s.getOrgan() + "\n" +
                            "\nАдрес: " + s.getAddres() + "\n" +
                            "\nТерминал: " + s.getComment());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.listview_my_edition, listSimCard);
                listInfoSim.setAdapter(adapter);
                // The response file is removed once its contents are in the adapter.
                file.delete();
                fab.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            } else {
                Toast.makeText(context, "Поиск не дал реpультатов", Toast.LENGTH_LONG).show();
                fab.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            }
        }else {
            Toast.makeText(context, "Нет ответа от сервера", Toast.LENGTH_LONG).show();
            fab.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
