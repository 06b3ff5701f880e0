/*
 * Runs a form for registering a SIM card. Searching by SIM number or by a scanned IMEI passes the
 * value, wrapped in a tel2 tag, to Connection, and ResultSN or ResultSI takes a reply file path
 * and fills the other field from that file's first record. Submitting checks field lengths, fills
 * a SimCard, has CreateXml write it to a file, reads that file back as text for Call1C and then
 * deletes it; Result takes the reply path. Views and context sit in static fields set by
 * onCreateView, so the static result methods need that view built first.
 */
package galsalia.ru.lm.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import galsalia.ru.lm.BarCodeScanner;
import galsalia.ru.lm.Connection;
import galsalia.ru.lm.Model.CreateXml;
import galsalia.ru.lm.Model.FoundSim;
import galsalia.ru.lm.Model.NewSim;
import galsalia.ru.lm.Object.SimCard;
import galsalia.ru.lm.R;

public class FragmentNewClient extends Fragment {
    /**
     * Used as the request name for a submitted SIM card in Call1C, and as the log tag when Result
     * gets a null path.
     */
    private static final String request = "servtel8";
    /**
     * Set from the inflated view in onCreateView and shared by the click handlers and the static
     * result methods, which run without a fragment reference; it stays null until the first
     * onCreateView.
     */
    private static Context context;
    /**
     * Shown while a submission is pending; the submit handler swaps it with fab, and every branch
     * of Result hides it again and shows fab.
     */
    static ProgressBar pb;
    static FloatingActionButton fab;
    /**
     * Shown while a lookup by SIM number runs; ResultSN hides it in every branch.
     */
    private static ProgressBar pb2;
    /**
     * Shown while a lookup by scanned IMEI runs; ResultSI hides it in every branch.
     */
    private static ProgressBar pb3;
    private static ImageView btnSearchToNumber;
    private static ImageView btnScanner;
    private static Spinner provider;
    /**
     * Replaced with a new SimCard on each submit click, so nothing from an earlier submission
     * carries over.
     */
    private static SimCard simCard;
    private static EditText number;
    private static EditText imei;
    /**
     * address, organ, phone, person and comment are looked up in the submit handler, not in
     * onCreateView, so they stay null until the submit button has been clicked once.
     */
    private static EditText address;
    private static EditText organ;
    private static EditText phone;
    private static EditText person;
    private static EditText comment;

    /**
     * Bundle keys that pair newInstance with onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String[] listProvider;
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;

    public FragmentNewClient() {
    }

    /**
     * Puts the two values into the arguments Bundle rather than into fields, so the platform can
     * hand them back to onCreate when it re-creates the fragment.
     */
    public static FragmentNewClient newInstance(String param1, String param2) {
        FragmentNewClient fragment = new FragmentNewClient();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_new_client, container, false);
        // The adapter shows this array in order, so each provider's spinner position is its index
        // here; the submit handler and the result methods both rely on those positions.
        listProvider = getResources().getStringArray(R.array.providers);
        provider = (Spinner) view.findViewById(R.id.provider);

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(view.getContext(),android.R.layout.simple_spinner_item,listProvider);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provider.setAdapter(adapterSpinner);

        context = view.getContext();
        btnScanner = (ImageView) view.findViewById(R.id.btnImage);
        btnScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 222 is what onActivityResult matches to recognise the scanner's
                // reply.
                Intent scannerIntent = new Intent(FragmentNewClient.context, BarCodeScanner.class);
                startActivityForResult(scannerIntent, 222);
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        pb = (ProgressBar)view.findViewById(R.id.progressBar);

        imei = (EditText)view.findViewById(R.id.imei_number);

        number = (EditText)view.findViewById(R.id.sim_number);


        pb2 = (ProgressBar)view.findViewById(R.id.progressBar2);
        pb3 = (ProgressBar)view.findViewById(R.id.progressBar3);
        btnSearchToNumber = (ImageView)view.findViewById(R.id.btnImage2);
        btnSearchToNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ПОИСК ИМЕЙ СИМКАРТЫ если он не пустой
                String numberTemp = number.getText().toString().trim();
                // The text is trimmed before the check, so a field of only spaces sends nothing.
                if (numberTemp != null && !numberTemp.isEmpty()){
                    // IMEI is cleared so the field stays empty until ResultSN fills it from the
                    // reply.
                    imei.setText("");
                    // Example: input 9001234567 gives <tel2>9001234567</tel2>, passed with code 7
                    // and request servtel6.
                    String text = "<tel2>"+numberTemp+"</tel2>";
                    //Вызов интерфейса
                    new Connection(7,context,"servtel6").execute(text);
                    // pb2 stays visible until ResultSN hides it.
                    pb2.setVisibility(View.VISIBLE);
                }
            }
        });

        //Отправка касяка в 1С
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The provider code is the spinner position plus one, prefixed by eight zeros:
                // position 0 gives 000000001 and position 1 gives 000000002. It is set before
                // validation, even if the checks below then fail.
                simCard = new SimCard();
                //Передадим сразу выбраный провайдер
                simCard.setProvider("00000000"+(provider.getSelectedItemPosition()+1));


                // Looked up on every click, so from then on these fields point at the current
                // view's widgets.
                address = (EditText) view.findViewById(R.id.address);
                organ = (EditText) view.findViewById(R.id.organ);
                person = (EditText) view.findViewById(R.id.contact_person);
                phone = (EditText) view.findViewById(R.id.tel_client);
                comment = (EditText) view.findViewById(R.id.comments);


                // Checks run in a fixed order (IMEI, SIM number, comment, address, organisation,
                // person, phone) and only the first failure shows its message; lengths count
                // untrimmed text.
                if(imei.getText()!=null &&
                        number.getText()!=null &&
                        address.getText()!=null &&
                        organ.getText()!=null &&
                        person.getText()!=null &&
                        phone.getText()!= null &&
                        comment.getText()!= null){



                    // Each check needs a length above its bound: at least 15 characters for IMEI,
                    // 10 for the SIM number, 7 for the comment, 4 for address, organisation and
                    // person, and 6 for the phone. For example, a 14-digit IMEI fails here.
                    if (imei.getText().toString().length()>14){
                        if (number.getText().toString().length()>9){
                            if (comment.getText().toString().length()>6){
                                if (address.getText().length()>3){
                                    if (organ.getText().length()>3){
                                        if (person.getText().length()>3){
                                            if (phone.getText().length()>5){


                                                // Hiding the button stops a second press while pb
                                                // shows; Result or the XML-failure branch brings it
                                                // back.
                                                fab.setVisibility(View.INVISIBLE);
                                                pb.setVisibility(View.VISIBLE);


                                                simCard.setImei(imei.getText().toString());
                                                simCard.setNumber(number.getText().toString());
                                                simCard.setOrgan(organ.getText().toString());
                                                simCard.setAddres(address.getText().toString());
                                                simCard.setContactPerson(person.getText().toString());
                                                simCard.setTel(phone.getText().toString());
                                                simCard.setComment(comment.getText().toString());



                                                // userid comes from the default shared preferences
                                                // and is null when it was never stored; it is passed
                                                // to CreateXml as is.
                                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view.getContext());

                                                // Stays null when CreateXml throws, which leads to
                                                // the error Snackbar below.
                                                String pathXML = null;
                                                try {
                                                    pathXML = CreateXml.createRequestNewSim(simCard, sp.getString("userid", null), String.valueOf(view.getContext().getFilesDir()));
                                                } catch (ParserConfigurationException e) {
                                                    e.printStackTrace();
                                                } catch (TransformerException e) {
                                                    e.printStackTrace();
                                                }
                                                //Если есть путь то отправляем,если нету показываем пользователю
                                                if (pathXML != null){
                                                    String lines = "";
                                                    File file = new File(pathXML);
                                                    try {
                                                        BufferedReader reader = new BufferedReader(new FileReader(file));
                                                        String result;

                                                        // Lines are joined with \n whatever the file used,
                                                        // so the text ends with a newline whenever the file
                                                        // has any line; each line is encoded with the
                                                        // platform charset and decoded as UTF-8.
                                                        while ((result = reader.readLine()) != null) {
                                                            lines += new String(result.getBytes(),Charset.forName("UTF8")) + "\n";
                                                        }
                                                        reader.close();
                                                    } catch (FileNotFoundException ex) {
                                                        ex.printStackTrace();
                                                    } catch (IOException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    // The file is deleted only after its text has been
                                                    // handed to Call1C.
                                                    Call1C(request,lines);
                                                    file.delete();

                                                }


                                                else{
                                                    // Restores the submit button, since no request was
                                                    // sent.
                                                    Snackbar.make(view, "Произошла ошибка при создании xml файла", Snackbar.LENGTH_LONG).show();
                                                    fab.setVisibility(View.VISIBLE);
                                                    pb.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                            else{
                                                Toast.makeText(context,"Не корректно указан контактный номер!",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        else{
                                            Toast.makeText(context,"Не корректно указано контактное лицо!",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else{
                                        Toast.makeText(context,"Не корректно введено наименование организации!",Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else{
                                    Toast.makeText(context,"Не корректно введен адрес!",Toast.LENGTH_SHORT).show();
                                }
                            }
                            else{
                                Toast.makeText(context,"Не корректно заполнено поле `Номер терминала`",Toast.LENGTH_SHORT).show();
                            }


                        }
                        else{
                            Toast.makeText(context,"Не корректно заполнено поле `Номер сим-карты`",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(context,"Не корректно заполнено поле `IMEI`",Toast.LENGTH_SHORT).show();
                    }




                }
                else{
                    Toast.makeText(context,"Одно или несколько полей пустые!",Toast.LENGTH_SHORT).show();
                }


            }
        });

        return view;
    }
    /**
     * Handles two cases independently. resultCode 121 puts the build extra into address whatever
     * the request code, and address is only assigned once submit has been clicked. Request code
     * 222 handles the scanner.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 121){
            address.setText(data.getStringExtra("build"));
        }
        if (requestCode == 222) {
            // Does nothing if the scanner returned no intent or no barcode extra.
            if(data != null && data.getStringExtra("barcode") != null){
                // The SIM number is cleared so it stays empty until ResultSI fills it; pb3 shows
                // until then.
                number.setText("");
                pb3.setVisibility(View.VISIBLE);
                // Spaces and hyphens are stripped: a barcode 35 1234-5678 becomes 3512345678,
                // which goes into the IMEI field and is sent with code 8 and request servtel7.
                String imeiTemp = data.getStringExtra("barcode").replaceAll(" ", "").replaceAll("-","");
                imei.setText(imeiTemp);
                Toast.makeText(context,"Автоматический поиск симкарты!!!",Toast.LENGTH_SHORT).show();
                String text = "<tel2>"+imeiTemp+"</tel2>";
                new Connection(8,context,"servtel7").execute(text);
            }
        }

    }
    /**
     * Static so that it uses the shared context; passes code 3 and the request name to Connection,
     * along with the XML text.
     */
    private static void Call1C(String request, String text) {
        new Connection(3,context,request).execute(text);
    }

    /**
     * Forwards the uri only while a listener is attached, between onAttach and onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context fails attachment
     * with a RuntimeException.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference, so onButtonPressed does nothing after detaching.
     */
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Static, so it can be called without a fragment reference. It writes into the views and
     * context saved by the most recent onCreateView. A null path means no reply: the form is kept
     * as is and the submit button comes back, as it does when the reply yields no response.
     */
    public static void Result(String in){
        if (in != null){
            File fileResponse = new File(in);

            // NewSim reads the reply file; a null from GetResponse takes the else branch, which
            // keeps the form as it is.
            NewSim resp =  new NewSim(fileResponse);


            String response = resp.GetResponse();

            // Fields are cleared only when the reply yields a response.
            if (response != null){
                Toast.makeText(context,"Сим-карта добавлена "+response,Toast.LENGTH_LONG).show();
                //Просто требуется зачистить поля
                imei.setText(null);
                number.setText(null);
                address.setText(null);
                phone.setText(null);
                organ.setText(null);
                person.setText(null);
                comment.setText(null);

                fab.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            }
            else {
                Toast.makeText(context,"Ответ сервера не распознан",Toast.LENGTH_LONG).show();
                fab.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            }

        }else{
            // request doubles as the log tag here.
            Log.d(request,"Нет ответа");
            Toast.makeText(context,"Нет ответа от сервера",Toast.LENGTH_LONG).show();
            fab.setVisibility(View.VISIBLE);
            pb.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Takes a reply file path from a lookup by SIM number and fills IMEI and provider from the
     * first record.
     */
    public static void ResultSN(String in) {

        if (in != null){
            Log.d("linker",in);
            File file = new File(in);
            // The constructed FoundSim is not kept; the list is read from the static
            // FoundSim.GetList rather than from the instance.
            new FoundSim(file);
            ArrayList<SimCard> listDocument =  FoundSim.GetList();
            if (listDocument != null && listDocument.size() > 0 ){
                Log.d("linker",String.valueOf(listDocument.size()));
                if (listDocument.size() > 0 ){

                    // Only the first record is used; any further matches are ignored.
                    SimCard sim = listDocument.get(0);

                    // An IMEI equal to the string NULL is treated as no match.
                    if (!sim.getImei().equals("NULL")) {
                        // When organisation and address both equal NULL, the fields are filled
                        // silently; otherwise the warning toast shows first, but the same fields
                        // are filled in both cases.
                        if (sim.getOrgan().equals("NULL") && sim.getAddres().equals("NULL")) {
                            imei.setText(sim.getImei());
                            // Picks position 0 when the provider equals one fixed name and 1 for
                            // any other, so that name must be first in the providers array.
                            provider.setSelection((sim.getProvider().equals("МТС")) ? 0 : 1);
                        } else {
                            Toast.makeText(context, "Внимание!!! Сим-карта уже установлена на ТСТ!", Toast.LENGTH_LONG).show();
                            imei.setText(sim.getImei());
                            provider.setSelection((sim.getProvider().equals("МТС")) ? 0 : 1);
                        }
                    }
                    else
                     {
                         Toast.makeText(context, "Поиск не дал реpультатов!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                Toast.makeText(context,"Поиск не дал реpультатов1!!",Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(context,"Нет ответа от сервера",Toast.LENGTH_LONG).show();
        }

        // Runs after every branch, including a null path, so the lookup spinner does not stay
        // visible.
        pb2.setVisibility(View.INVISIBLE);
    }
    /**
     * Takes a reply file path from a lookup by scanned IMEI and fills the SIM number and provider
     * from the first record, with the same NULL checks and provider mapping as ResultSN.
     */
    public static void ResultSI(String in) {
        if(in != null){
            Log.d("linker",in);
            File file = new File(in);
            new FoundSim(file);
            ArrayList<SimCard> listDocument =  FoundSim.GetList();
            if (listDocument != null && listDocument.size() > 0 ){
                Log.d("linker",String.valueOf(listDocument.size()));
                if (listDocument.size() > 0 ){

                    SimCard sim = listDocument.get(0);


                    // Here an IMEI of NULL gets its own not-found message, separate from the one
                    // for an empty list.
                    if (!sim.getImei().equals("NULL")){
                        if (sim.getOrgan().equals("NULL") && sim.getAddres().equals("NULL")) {
                            number.setText(sim.getNumber());
                            provider.setSelection((sim.getProvider().equals("МТС")) ? 0 : 1);
                        } else {
                            Toast.makeText(context, "Внимание!!! Сим-карта уже установлена на ТСТ!", Toast.LENGTH_LONG).show();
                            number.setText(sim.getNumber());
                            provider.setSelection((sim.getProvider().equals("МТС")) ? 0 : 1);
                        }
                    }else{
                        Toast.makeText(context,"Сим-карта с таким IMEI не найдена!",Toast.LENGTH_SHORT).show();
                    }

                }
            }else{
                Toast.makeText(context,"Поиск не дал реpультатов",Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(context,"Нет ответа от сервера",Toast.LENGTH_LONG).show();
        }
        // Runs after every branch, including a null path.
        pb3.setVisibility(View.INVISIBLE);
    }
    /**
     * Hosts must implement this for onAttach to succeed; the fragment passes uris to it through
     * onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
