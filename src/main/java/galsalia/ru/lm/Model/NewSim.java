/*
 * Reads a response XML file and returns the text of its tel2 element as one string. The
 * constructor stores the file in a static field, so the most recent instance decides which file
 * every instance reads.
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

public class NewSim {
    private static File file;
    public NewSim(File file){
        this.file=file;
    }

    public String GetResponse(){
        String date = null;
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
                    // getTextContent joins the text of all descendants, including indentation
                    // whitespace; with several tel2 elements the last one wins.
                    date=element.getTextContent();
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
        }
        // Null when the file has no tel2 element or when parsing or reading fails.
        return date;
    }
}
