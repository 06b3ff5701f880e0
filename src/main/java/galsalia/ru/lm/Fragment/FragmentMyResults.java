/*
 * Builds a statistics request for the chosen month and year: CreateXml writes it to an XML file,
 * the file is read back as text, and the text is sent through Connection under one of two request
 * names. Before anything is sent, Reports checks the stored user id and works out the first and
 * last day of the month, taking leap years into account. Result parses list replies with MyResults
 * into the list view, and for the e-mail request it only confirms with a toast. The views, context
 * and last request text are static fields that the static Result shares, and each onCreateView
 * overwrites them.
 */
package galsalia.ru.lm.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import galsalia.ru.lm.Connection;
import galsalia.ru.lm.MainActivity;
import galsalia.ru.lm.Model.CreateXml;
import galsalia.ru.lm.Model.MyResults;
import galsalia.ru.lm.R;

/**
 * Monthly statistics for the user. fab shows them in the list; fabPrint requests the report by
 * e-mail. Both share pb; each reply comes back with its request name, which Result reads to tell
 * the replies apart.
 */
public class FragmentMyResults extends Fragment {
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private static Context context;
    private static ListView myResults;

    private static String request;
    private static String text;
    Spinner listMonth;
    Spinner listYear;
    static FloatingActionButton fab;
    static FloatingActionButton fabPrint;
    static ProgressBar pb;

    public FragmentMyResults() {
        // Required empty public constructor
    }

    public static FragmentMyResults newInstance(String param1, String param2) {
        FragmentMyResults fragment = new FragmentMyResults();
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
        final View v = inflater.inflate(R.layout.fragment_my_results, container, false);
        context = v.getContext();
        myResults = (ListView) v.findViewById(R.id.my_results);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        pb = (ProgressBar) v.findViewById(R.id.progressBar);
        listMonth = (Spinner) v.findViewById(R.id.listMonth);
        listYear = (Spinner) v.findViewById(R.id.listYear);
       final String[] listMonthArray = getResources().getStringArray(R.array.listMonth);
        // Years offered in the spinner. Reports parses the selected year as an integer for the
        // leap-year check and also puts it into both dates.
        final String[] listYears =  {"2016", "2017", "2018"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(v.getContext(),
                android.R.layout.simple_spinner_item, listMonthArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listMonth.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(v.getContext(),
                android.R.layout.simple_spinner_item, listYears);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listYear.setAdapter(adapter2);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result branches on this value, which comes back with the reply.
                request = "servtel12";
                fab.setVisibility(View.INVISIBLE);
                pb.setVisibility(View.VISIBLE);
                Reports(view, request, listYears);
            }
        });
        // fab passes the tapped button to Reports, while this handler passes the root view v;
        // Reports uses either one only for its context.
        fabPrint = (FloatingActionButton) v.findViewById(R.id.fabPrint);
        fabPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                request = "servtel16";
                // Only this button is hidden, so fab stays usable while an e-mail request is
                // pending.
                fabPrint.setVisibility(View.INVISIBLE);
                pb.setVisibility(View.VISIBLE);
                Reports(v, request, listYears);
            }
        });
        return v;
    }

    /**
     * Sends the request text through Connection under the given request name, using the context
     * saved in onCreateView.
     */
    private static void Call1C(String request, String text)
    {
        new Connection(2, context, request).execute(text);
    }

    private void Reports(View view, String request, String[] listYears){
        // The id comes from the shared preferences held by MainActivity. Spaces are removed first,
        // and exactly 9 characters must remain, so "123 456 789" passes as 123456789.
        String userid = MainActivity.sp.getString("userid", null);
        if (userid != null)
            userid = userid.replaceAll(" ","");
        if (userid != null && userid.length() == 9) {
            // Spinner positions 0 to 11 index both mon and msize, so the month array resource must
            // list the months from January to December in that order.
            int selectMonth = listMonth.getSelectedItemPosition();
            String[] mon = {"01", "02", "03", "04",
                    "05", "06", "07", "08", "09", "10", "11", "12"};
            String[] msize = {"31", "28", "31", "30",
                    "31", "30", "31", "31", "30", "31", "30", "31"};
            // February gets 29 days in leap years. Month index 1 with 2016 gives 01.02.2016
            // 00:00:00 to 29.02.2016 00:00:00, while with 2017 the range ends on 28.02.2017.
            if (new GregorianCalendar().isLeapYear(Integer.parseInt(listYears[listYear.getSelectedItemPosition()])))
                msize[1] = "29";
            String ds = "01." + mon[selectMonth] + "." + listYears[listYear.getSelectedItemPosition()] + " 00:00:00";
            String de = msize[selectMonth] + "." + mon[selectMonth] + "." +
                    listYears[listYear.getSelectedItemPosition()] + " 00:00:00";
            File file = null;
            try {
                // CreateXml writes the request into the app's files directory and returns the
                // file's path, which is wrapped in a File here.
                file = new File(CreateXml.creatRequestStatistics(ds, de, userid, view.getContext().getFilesDir().toString()));
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            BufferedReader reader;
            String lines = "";
            try {
                reader = new BufferedReader(new FileReader(file));
                String result;
                // The file is read back line by line, and a newline is appended to each line to
                // rebuild the text that is sent.
                while ((result = reader.readLine()) != null) {
                    lines += new String(result.getBytes(), Charset.forName("UTF8")) + "\n";
                }
                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            text = lines;
            Call1C(request, text);
            // The temporary request file is deleted right after the send call.
            file.delete();
        }
        else {
            // Both buttons are shown again here, because either click handler may have hidden its
            // own button before calling Reports.
            Toast.makeText(view.getContext(), "Вы не указали в настройках свой id", Toast.LENGTH_LONG).show();
            fab.setVisibility(View.VISIBLE);
            fabPrint.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * Reply handler: in is a response file path, or null; request is the request it answers. A
     * servtel16 reply only confirms the e-mail; any other reply is parsed into the list.
     */
    public static void Result(String in, String request)
    {
        if (in != null) {
            if (request.equals("servtel16")) {
                Toast.makeText(context, "Отчет отправлен Вам на - e-mail!", Toast.LENGTH_SHORT).show();
                pb.setVisibility(View.INVISIBLE);
                fabPrint.setVisibility(View.VISIBLE);
            }
            else {
                File file = new File(in);
                // The constructed object is not kept. The parsed lines are read through the static
                // GetList, so the constructor must fill whatever GetList returns.
                new MyResults(file);
                String[] list = MyResults.GetList();
                // A null first entry is treated as an unrecognized reply; in that case the list
                // keeps its earlier contents.
                if (list[0] != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.listview_my_edition, list);
                    myResults.setAdapter(adapter);
                } else
                    Toast.makeText(context, "Ответ сервера не распознан", Toast.LENGTH_LONG).show();
                file.delete();
                pb.setVisibility(View.INVISIBLE);
                fab.setVisibility(View.VISIBLE);
            }
        }else {
            // This branch does not look at request, so it shows both buttons again.
            Toast.makeText(context, "Нет ответа от сервера", Toast.LENGTH_LONG).show();
            fab.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
            fabPrint.setVisibility(View.VISIBLE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
