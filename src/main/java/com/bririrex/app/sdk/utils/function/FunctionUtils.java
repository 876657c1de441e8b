/*
 * Loads function definitions from XML files under an Android assets folder into a static map keyed
 * by mode, then answers lookups by mode and function name. initFunction builds one SAX parser and
 * walks the folder tree depth first, and each file gets a fresh FunctionHandler. The handler takes
 * the mode from the fwfunction element and collects one VFunction per function element. At the end
 * of the document it replaces any earlier map for that mode, so a later file with the same mode
 * wins. Lookups find nothing until initFunction has run.
 */
package com.bririrex.app.sdk.utils.function;

import android.content.Context;
import android.text.TextUtils;

import com.bririrex.app.sdk.utils.VLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FunctionUtils {

    private static final String TAG           = "FunctionUtils";
    /**
     * Mode name to (function name to VFunction); written only by FunctionHandler.endDocument and
     * read by every lookup.
     */
    private static Map<String, Map<String, VFunction>> modeMap       = new HashMap<String, Map<String, VFunction>>();
    
    private static class FunctionHandler extends DefaultHandler{

        static final String element_head        = "fwfunction";
        static final String element_function       = "function";

        Map<String, VFunction> functionMap = new HashMap<String, VFunction>();;
        String mode;
        VFunction currf;

        @Override
        public void startDocument() {
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attrs) {
            if (name.equals(element_head)) {
                mode = attrs.getValue("mode");
            }else if (name.equals(element_function)) {
                currf = new VFunction();
                currf.init(attrs);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            if (currf == null) {
                return;
            }
            if(functionMap.containsKey(currf.getName())){
                functionMap.remove(currf.getName());
            }
            functionMap.put(currf.getName(), currf);
        }

        @Override
        public void endDocument() {
            // A file whose mode attribute is missing or empty is parsed, but its functions are
            // dropped.
            if(!TextUtils.isEmpty(mode) && modeMap.get(mode) != null){
                modeMap.remove(mode);
            }
            if(!TextUtils.isEmpty(mode)){
                modeMap.put(mode, functionMap);
            }
            mode = "";
            functionMap = new HashMap<String, VFunction>();
        }
    }

    /**
     * Any entry containing a dot counts as a file; an entry such as config, with no dot, is walked
     * as a folder.
     */
    private static boolean isFileByName(String name) {
        if (name.contains(".") == true) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Paths are built as name/entry. An IO or XML error is logged and skips the rest of this
     * folder level, while the caller's loop goes on with its next entry.
     */
    private static void parserAssestFloder(SAXParser parser,Context context,String name) {
        try {
            String[] names = context.getAssets().list(name);
            for (String entry : names) {
                if (isFileByName(entry)) {
                    InputStream in = context.getAssets().open(name + "/" + entry);
                    try {
                        parser.parse(in, new FunctionHandler());
                    } finally {
                        in.close();
                    }
                } else {
                    parserAssestFloder(parser,context,name + "/" + entry);
                }
            }
        } catch (IOException e) {
            VLog.e(TAG,e.toString());
        } catch (SAXException e) {
            VLog.e(TAG,e.toString());
        }
    }

    public static void initFunction(String floderName, Context context) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                // Turning off external entities keeps a parsed file from pulling in outside
                // content; if either feature can't be set, parsing goes ahead anyway.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support turning off external entities
            }
            SAXParser sp = spf.newSAXParser();
            // Any failure, including parser creation, is only logged, and modeMap keeps whatever
            // was loaded.
            parserAssestFloder(sp,context,floderName);
        } catch (Exception e) {
            VLog.e(TAG,e.toString());
        }
    }
    
    public static boolean isNotSupprotFunction(String mode ,String functionName){
        VFunction function = getFunction(mode,functionName);
        if(function == null || !function.isEnable()){
            return true;
        }
        return false;
    }
    
    /**
     * Gives false only for a loaded, disabled entry; for an absent entry this and
     * isNotSupprotFunction both return true.
     */
    public static boolean isSupprotFunction(String mode ,String functionName){
        VFunction function = getFunction(mode,functionName);
        if(function == null || function.isEnable()){
            return true;
        }
        return false;
    }
    
    public static VFunction getFunction(String mode ,String functionName){
        Map<String, VFunction> functions = modeMap.get(mode);
        if(functions != null){
            VFunction function = functions.get(functionName);
            if(function != null){
                return function;
            }
        }
        return null;
    }
    
    /**
     * Hands out the live map, not a copy, so a caller's changes affect later lookups.
     */
    public static Map<String, Map<String, VFunction>> getModeMap(){
        return modeMap;
    }

}
