/*
 * Parses an XML string into a DOM document and turns its elements into string maps: the page menu
 * and its subpages from an init root, static content blocks, and the text of single elements.
 * XMLfromString runs first, and callers pass its root element to the list builders, which return
 * null when that root is not init. Parse failures give null rather than an exception.
 */
package uk.co.mivavik.free;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
   
	private static final String TAG = "XMLParser";
	
    /**
     * Any configuration, structure, read or other exception is logged and returns null, so a null
     * result covers every failure.
     */
    public final static Document XMLfromString(String xml){
                
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not expand entity references from untrusted input
        dbf.setExpandEntityReferences(false);
        
        try {
            // refuse doctypes where the factory takes the feature, so no DTD or external entity is read from untrusted input;
            // Android's factory refuses the feature, and then the document is parsed without it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                if(MainActivity.LOGGING) Log.d(TAG, "Doctypes not refused: " + e.getMessage());
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            if(MainActivity.LOGGING) Log.d(TAG,"XML parse error: " + e.getMessage());
            return null;
        } catch (SAXException e) {
        	if(MainActivity.LOGGING) Log.d(TAG,"Wrong XML file structure: " + e.getMessage());
            return null;
        } catch (IOException e) {
        	if(MainActivity.LOGGING) Log.d(TAG, "I/O exception: " + e.getMessage());
            return null;
        } catch (Exception e){
        	if(MainActivity.LOGGING) Log.d(TAG, "Exception: " + e.getMessage());
        	return null;
        }
        return doc;
    }

    /**
     * getElementsByTagName finds page elements at any depth. Each page with attributes supplies
     * its key as parent, and each child node with attributes becomes one map; text and whitespace
     * children have no attributes and are skipped. Example: an init root with page key a holding a
     * child with name N, program P and key k yields one map: parent a, name N, program P, key k.
     * Every listed attribute must be present on such nodes.
     */
    public static ArrayList<HashMap<String, String>> getPagesStructure(Element doc_el){
    	if(doc_el.getTagName().equals("init")){
    		ArrayList<HashMap<String, String>> ToC = new ArrayList<HashMap<String, String>>();
    		
    		NodeList pages_nl = doc_el.getElementsByTagName("page");    		
    		for(int i=0;i<pages_nl.getLength(); i++){
    			NodeList subpages_nl = pages_nl.item(i).getChildNodes();
    			
    			if(pages_nl.item(i).hasAttributes()){
    				String parent = pages_nl.item(i).getAttributes().getNamedItem("key").getTextContent();
    				
    				for(int j=0;j<subpages_nl.getLength();j++){
    					if(subpages_nl.item(j).hasAttributes()){
    						HashMap<String, String> map = new HashMap<String, String>();
    						
    						map.put("parent", parent);    						
    						map.put("name", subpages_nl.item(j).getAttributes().getNamedItem("name").getTextContent());
    						map.put("program",subpages_nl.item(j).getAttributes().getNamedItem("program").getTextContent());
    						map.put("key", subpages_nl.item(j).getAttributes().getNamedItem("key").getTextContent());
    				
    						ToC.add(map);
    					}
    				}
    			}
    			
    		}
    		return ToC;
    	}
    	else return null;
    }
    
    /**
     * Gives one key and name map per page element with attributes, in document order; subpages are
     * not listed.
     */
    public static ArrayList<HashMap<String,String>> getMainPages(Element docEl){
    	if(docEl.getTagName().equals("init")){
    		ArrayList<HashMap<String,String>> menuItems = new ArrayList<HashMap<String, String>>();    		
    		
    		NodeList pages_nl = docEl.getElementsByTagName("page");
    		
    		for(int i=0;i<pages_nl.getLength();i++){
    			if(pages_nl.item(i).hasAttributes()){
    				HashMap<String, String> item = new HashMap<String, String>();
    				
    				item.put("key", pages_nl.item(i).getAttributes().getNamedItem("key").getTextContent());
    				item.put("name", pages_nl.item(i).getAttributes().getNamedItem("name").getTextContent());
    				
    				menuItems.add(item);
    			}
    		}
    		return menuItems;
    	}
    	else return null;
    }
    
    public static HashMap<String,String> getStaticContent(Element docEl) {
    	HashMap<String, String> map = new HashMap<String, String>();
    	
    	// getTextContent joins the text of all descendants, so nested markup is flattened into the
    	// content value.
    	map.put("handle", docEl.getAttributes().getNamedItem("name").getTextContent());
    	map.put("content",docEl.getTextContent());
    	
    	return map;
    }
    
    public static HashMap<String,String> getStaticContent(Element docEl, String keyName) {
    	HashMap<String, String> map = new HashMap<String, String>();
    	
    	// The attribute value is stored under its own name, so keyName both selects and labels it.
    	map.put(keyName, docEl.getAttributes().getNamedItem(keyName).getTextContent());
    	map.put("content", docEl.getTextContent());
    	
    	return map;
    }
    
    /**
     * Joins only direct text and CDATA children, skipping nested elements. For an element holding
     * x, then a child element with y, then z, the result is xz. A null node, or one with no text
     * children, gives null rather than an empty string.
     */
    public final static String getElementValue( Node elem ) {
        Node child;
        String value = null;
        if( elem != null){
            if (elem.hasChildNodes()){
                for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
                    if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE ){
                        value = (value == null ? "" : value) + child.getNodeValue();
                    }
                }
            }
        }
        return value;
    }
    
    public static String getValue(Element item, String str) {        
        // Searches all descendants and uses the first match; with no match item(0) is null, so the
        // result is null.
        NodeList n = item.getElementsByTagName(str);
        return XMLParser.getElementValue(n.item(0));
    }
 
}
