/*
 * Parses an XML file with the JDK DOM parser, walks every tel2 element in it, and hands back a
 * SimCard list kept in a static field. The constructor must run before GetList, because it
 * supplies both the file and the list.
 */
package galsalia.ru.lm.Model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import galsalia.ru.lm.Object.SimCard;

public class AddNewSim {
    /**
     * The field is static but set from the constructor, so each new instance replaces the list
     * that every instance returns.
     */
    private static List<SimCard> listDocument;
    private File file;

    public AddNewSim(File file){
        this.file=file;
        this.listDocument=new ArrayList<>();
    }

    public List<SimCard> GetList(){
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("tel2");
            for (int i=0; i<nodeList.getLength(); i++){
                SimCard item= new SimCard();
                Node node = nodeList.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    Element element = (Element) node;
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
        }
        // A parse or read failure is swallowed by the catch above, so the caller gets the list as
        // it stood rather than an exception.
        return listDocument;
    }
}
