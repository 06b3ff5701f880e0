/*
 * Builds small request documents for SIM card operations and writes them to disk. Both methods
 * create a tel3 root holding one tel2 element. Under tel2, each field is a PROPERTY element whose
 * NAME attribute names the field and whose single VALUE child carries the text. The document is
 * serialized with indentation to a file named req.xml in a directory the caller gives, and that
 * file's path is returned. Because the name is fixed, each call overwrites the file the previous
 * call wrote to the same directory.
 */
package galsalia.ru.lm.Model;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import galsalia.ru.lm.Object.SimCard;

public class CreateXml {
    /**
     * Expects at least four arguments. args[0], args[1] and args[2] fill the ПериодС, ПериодПо and
     * Сотрудник values in that order, and args[3] is the output directory. Fewer arguments throw
     * ArrayIndexOutOfBoundsException before anything is written. For example, args {"a", "b", "c",
     * "out"} writes out/req.xml (with the platform separator) holding three PROPERTY entries.
     */
    public static String creatRequestStatistics(String... args) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setNamespaceAware(true);

        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document doc = docBuilder.newDocument();
        // Root element; the single tel2 placed below it groups all the properties of the request.
        Element tel3 = doc.createElement("tel3");
        doc.appendChild(tel3);
        Element tel2 = doc.createElement("tel2");
            tel3.appendChild(tel2);
            Element prop1 = doc.createElement("PROPERTY");
            prop1.setAttribute("NAME", "ПериодС");
            tel2.appendChild(prop1);
            Element value1 = doc.createElement("VALUE");
            value1.setTextContent(args[0]);
            prop1.appendChild(value1);
            Element prop2 = doc.createElement("PROPERTY");
            prop2.setAttribute("NAME", "ПериодПо");
            tel2.appendChild(prop2);
            Element value2 = doc.createElement("VALUE");
            value2.setTextContent(args[1]);
            prop2.appendChild(value2);
            Element prop3 = doc.createElement("PROPERTY");
            prop3.setAttribute("NAME", "Сотрудник");
            tel2.appendChild(prop3);
            Element value3 = doc.createElement("VALUE");
            value3.setTextContent(args[2]);
            prop3.appendChild(value3);
        // The File object is only a path; the transform step below creates or replaces req.xml in
        // that directory.
        File file = new File(args[3], "req.xml");
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // INDENT adds line breaks and indentation between elements, which end up as whitespace
        // text in the written file.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
        // Returns the path as built from the directory argument, so a relative directory gives a
        // relative path.
        return file.getPath();
    }

    /**
     * Takes the SIM details from create plus two arguments: args[0] is written as the Сотрудник
     * value and args[1] is the output directory. Properties are emitted in a fixed order:
     * Оператор, IMEI, АбонентскийНомер, Дислокация, КонтактныйТелефон, Сотрудник, КонтактноеЛицо,
     * Комментарий, Контрагент. That places args[0] in the sixth VALUE.
     */
    public static String createRequestNewSim(SimCard create, String... args) throws ParserConfigurationException, TransformerException {
        //create request file
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setNamespaceAware(true);

        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // A fresh document is built on every call, so nothing carries over between requests.
        Document doc = docBuilder.newDocument();
        Element tel3 = doc.createElement("tel3");
        doc.appendChild(tel3);
        Element tel2 = doc.createElement("tel2");
            tel3.appendChild(tel2);
            Element prop1 = doc.createElement("PROPERTY");
            prop1.setAttribute("NAME", "Оператор");
            tel2.appendChild(prop1);
            Element value1 = doc.createElement("VALUE");
            value1.setTextContent(create.getProvider());
            prop1.appendChild(value1);
            Element prop2 = doc.createElement("PROPERTY");
            prop2.setAttribute("NAME", "IMEI");
            tel2.appendChild(prop2);
            Element value2 = doc.createElement("VALUE");
            value2.setTextContent(create.getImei());
            prop2.appendChild(value2);
            Element prop3 = doc.createElement("PROPERTY");
            prop3.setAttribute("NAME", "АбонентскийНомер");
            tel2.appendChild(prop3);
            Element value3 = doc.createElement("VALUE");
            value3.setTextContent(create.getNumber());
            prop3.appendChild(value3);
            Element prop4 = doc.createElement("PROPERTY");
            prop4.setAttribute("NAME", "Дислокация");
            tel2.appendChild(prop4);
            Element value4 = doc.createElement("VALUE");
            value4.setTextContent(create.getAddres());
            prop4.appendChild(value4);
            Element prop5 = doc.createElement("PROPERTY");
            prop5.setAttribute("NAME", "КонтактныйТелефон");
            tel2.appendChild(prop5);
            Element value5 = doc.createElement("VALUE");
            value5.setTextContent(create.getTel());
            prop5.appendChild(value5);
            Element prop6 = doc.createElement("PROPERTY");
            prop6.setAttribute("NAME", "Сотрудник");
            tel2.appendChild(prop6);
            Element value6 = doc.createElement("VALUE");
            // This value comes from the caller's arguments, not from create.
            value6.setTextContent(args[0]);
            prop6.appendChild(value6);
            Element prop7 = doc.createElement("PROPERTY");
            prop7.setAttribute("NAME", "КонтактноеЛицо");
            tel2.appendChild(prop7);
            Element value7 = doc.createElement("VALUE");
            value7.setTextContent(create.getContactPerson());
            prop7.appendChild(value7);
        Element prop8 = doc.createElement("PROPERTY");
        prop8.setAttribute("NAME", "Комментарий");
        tel2.appendChild(prop8);
        Element value8 = doc.createElement("VALUE");
        value8.setTextContent(create.getComment());
        prop8.appendChild(value8);
        Element prop9 = doc.createElement("PROPERTY");
        prop9.setAttribute("NAME", "Контрагент");
        tel2.appendChild(prop9);
        Element value9 = doc.createElement("VALUE");
        value9.setTextContent(create.getOrgan());
        prop9.appendChild(value9);
        // Uses the same fixed name as the statistics request, so for the same directory one
        // request's file replaces the other's.
        File file = new File(args[1], "req.xml");
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
        return file.getPath();
    }
}
