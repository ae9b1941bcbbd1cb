package FenbeDor.build.util.ddg.cmd_tool.cmd_tool;

import ddg.util.ioUtil.PrintDdg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jetbrains.mps.tool.environment.EnvironmentConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * PluginImporter crawls through all children of a given directory-path and searches all contained plugins, based on META-INF folders
 * and plugin.xml files, to add all of them to an environment-config.
 *
 */
public class PluginImporter {

    // Members
    private static final String metainf = "META-INF"; // metadata directory
    private static final String pluginxml = "plugin.xml"; // metadata file

    // search in the given path for all plugins and add all detected plugins to passed config
    public static void addAllPluginsUnder(String path, EnvironmentConfig config) {
        if(!Files.exists(Paths.get(path))) {
            PrintDdg.error("plugin-path does not exist: " + path);
            PrintDdg.flushErr();
            throw new RuntimeException("plugin-path does not exist: " + path);
        }
        File root = new File(path);
        // all detected meta-inf folders:
        List<File> mfList = getMetaInf(root);
        while(mfList.size() > 0) {
            File mf = mfList.remove( 0); // remove the first

            // extract the id and parent-path
            String id = getId(mf);

            if(null == id || id.isEmpty()) {
                // no plugin.xml or no id in it
                PrintDdg.warning("PluginImporter: SKIPPED: " + mf.getAbsolutePath() + "(no id)");
                continue; // SKIP
            }

            String parentPath = parentPath(mf,root);

            if(null == parentPath || parentPath.isEmpty()) {
                PrintDdg.warning("PluginImporter: SKIPPED: " + id + " (no parent)");
                continue; // SKIP
            }

            // add both values to the config
            config.addPlugin(parentPath, id);
            PrintDdg.info("Added plugin: " + id + " : " + parentPath);
        }
    }

    // find all META-INF folders under the given directory
    private static List<File> getMetaInf(File root) {
        Queue<File> q = new LinkedList<File>();
        List<File> res = new ArrayList<File>();
        q.add(root);
        while(!q.isEmpty()) {
            File front = q.poll();
            if( front.getName().equals(metainf) && front.isDirectory()) {
                res.add(front);
            }
            else if(front.listFiles() != null && front.listFiles().length > 0)
                q.addAll(Arrays.asList(front.listFiles()));
        }
        return res;
    }

    // extract the plugin-id from the plugin.xml of a given META-INF folder
    private static String getId(File mf) {
        File p = null;
        for(File it : mf.listFiles())
            if(it.getName().equals(pluginxml)) { p = it; break; }
        if(null == p) {
            return null; // this is a common case
        }

        // do the xml-parsing stuff:
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);                   // disable the validation
            dbf.setNamespaceAware(true);                // enable namespace-awareness
            dbf.setFeature("http://xml.org/sax/features/namespaces", false);
            dbf.setFeature("http://xml.org/sax/features/validation", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // never resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(p);

            if(doc != null && doc.getDocumentElement() != null) {
                Element pe = doc.getDocumentElement(); // ~ plugin element from xml-file
                if(!pe.getTagName().equals("idea-plugin")) throw new RuntimeException("määh idea-plugin" + pe.getTagName());
                NodeList nl = pe.getChildNodes();
                for(int i=0; i<nl.getLength(); i++) {
                    Node itN = nl.item(i);
                    if(itN.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element)itN;
                        if("id".equals(e.getTagName())) {
                            NodeList nlid = e.getChildNodes();
                            for(int j=0; j<nlid.getLength(); j++) {
                                Node idChild = nlid.item(j);
                                if(idChild.getNodeType() == Node.TEXT_NODE) {
                                    return idChild.getNodeValue();
                                }
                            }
                            PrintDdg.error("PluginImporter: could not resolve id-content: " + e.toString());
                            // then continue with next child of pe ...
                        }
                    }
                }
                // not found!
                PrintDdg.error("PluginImporter: Missing id-element: " + p.getAbsolutePath());
                return null;
            }
            throw new RuntimeException("document or root-element are null.");
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // like the plugin would not have an id (exception thrown)
        return null;
    }

    // find out the parent-path of a given META-INF folder, relative to its folder-root
    private static String parentPath(File mf, File root) {
        // TODO: if fails, check if it works on ubuntu, mac, win8
        return mf.getAbsolutePath().substring( root.getAbsolutePath().length() + 1,
                                               Math.max( root.getAbsolutePath().length() + 1,
                                                         mf.getAbsolutePath().lastIndexOf( File.separator)));
    }
}
