/*
 * Pretty-prints XML bytes by running them through one shared identity Transformer set to indent by
 * two spaces, with the output encoding set on each call. Every public method calls init first,
 * which builds the factory and transformer once, so later calls reuse the same instance and keep
 * its last encoding setting. The transform itself runs in prettyPrintByteArray, which uses "\n" as
 * the line separator while it works, when allowed.
 */
package beldetia.marvin.io.formats.cml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Pretty prints MRV output
 */

public class MrvPrettyPrinter {

    /**
     * Static state shared by every call; isInitialized guards the one-time setup in init.
     */
    private static TransformerFactory factory = null;
    private static Transformer transformer = null;
    private static boolean isInitialized = false;

    private static void init() throws TransformerConfigurationException{
        if(!isInitialized){
            factory = TransformerFactory.newInstance();
            factory.setAttribute("indent-number", Integer.valueOf(2));
            transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            isInitialized = true;
        }
    }
    
    public static ByteArrayOutputStream prettyPrint(ByteArrayOutputStream out, String encoding) throws TransformerException{
        init();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        return prettyPrintByteArray(out.toByteArray());
    }
    
    private static ByteArrayOutputStream prettyPrintByteArray(byte[] in) throws TransformerException{
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // The old separator is saved so it can be restored in the finally block even if the
        // transform throws.
        String separator = System.getProperty("line.separator");
        boolean replaced = false;
        try{
            System.setProperty("line.separator", "\n");
            // Set only after setProperty succeeds, so a SecurityException leaves the property
            // untouched and nothing is restored.
            replaced = true;
        }
        catch(SecurityException ex){
            // Don't set.
        }
        try{
            StreamResult result = new StreamResult(outputStream);
            StreamSource source = new StreamSource(new ByteArrayInputStream(in));

            transformer.transform(source, result);
        }
        finally{
            if(replaced) System.setProperty("line.separator", separator);
        }
        
        return outputStream;
    }
    
    public static byte[] prettyPrint(byte[] in, String encoding) throws TransformerException{
        init();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        return prettyPrintByteArray(in).toByteArray();
    }
    
        public static byte[] prettyPrintWithoutXmlTag(byte[] in, String encoding) throws TransformerException{
        // Decodes the input with the platform default charset; an input shorter than five
        // characters throws StringIndexOutOfBoundsException.
        final byte[] xmlTag = new String(in).substring(0, 5).getBytes();
        final byte[] result = prettyPrint(in, encoding);
        int start = 0;
        // Finds the first position where the output matches the input's first five bytes; with no
        // match, start stays 0 and the whole output is returned.
        for(int i=0; i<result.length-xmlTag.length; i++){
            int matchCount = 0;
            for(int j=0; j<xmlTag.length; j++){
                if(result[i+j]==xmlTag[j]) matchCount++;
            }
            
            if(matchCount==xmlTag.length){
                start=i;
                break;
            }
        }
        
        // For a match at index 3, bytes 0 to 2 are dropped.
        return Arrays.copyOfRange(result, start, result.length);
    }
}
