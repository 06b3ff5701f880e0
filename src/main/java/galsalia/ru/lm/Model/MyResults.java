/*
 * Reads a response XML file and turns the first three VALUE texts of its tel2 element into three
 * labelled lines: installed, paid and unpaid SIM card counts. The file and the result array are
 * static and set by the constructor, which must run before GetList.
 */
package galsalia.ru.lm.Model;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyResults {
    private static String[] listDocument;
    private static File file;

    public MyResults(File file){
        this.file=file;
        // Always three slots; they stay null if the file has no tel2 element or fails to parse.
        this.listDocument=new String[3];
    }

    public static String[] GetList(){
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("tel2");
            for (int i=0; i<nodeList.getLength(); i++){
                Node node = nodeList.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    Element element = (Element) node;
                    // Each tel2 overwrites all three slots, so when there are several tel2
                    // elements only the last one counts. For VALUE texts 5, 3 and 2, the first
                    // slot becomes "Установлено сим-карт: 5".
                    listDocument[0]="Установлено сим-карт: "+element.getElementsByTagName("VALUE").item(0).getTextContent();
                    listDocument[1]="Оплачено сим-карт: "+element.getElementsByTagName("VALUE").item(1).getTextContent();
                    listDocument[2]="Не оплачено сим-карт: "+element.getElementsByTagName("VALUE").item(2).getTextContent();
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
        }
        return listDocument;
    }
}
