// Stand-in for JetBrains MPS: a module read from its file, a solution (.msd) or a language (.mpl).
package org.jetbrains.mps.openapi.module;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.mps.openapi.language.SLanguage;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unlike MPS, where SModule is an interface implemented by the platform's modules, this stub is a
 * class read from one module file. Its getters return mutable lists, while MPS returns the used
 * languages as a set.
 */
public class SModule {

    private final String name;
    private final List<SDependency> dependencies = new ArrayList<SDependency>();
    private final List<SLanguage> languages = new ArrayList<SLanguage>();

    public SModule(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        name = root.getAttribute(root.getTagName().equals("language") ? "namespace" : "name");
        // <dependency>uuid(NAME)</dependency> under <dependencies> (a generator's own ones are left out)
        NodeList deps = root.getElementsByTagName("dependency");
        for(int i = 0; i < deps.getLength(); i++) {
            if(deps.item(i).getParentNode().getParentNode() != root) continue;
            String ref = deps.item(i).getTextContent();
            dependencies.add(new SDependency(new SModuleReference(
                    ref.substring(ref.indexOf('(') + 1, ref.lastIndexOf(')')))));
        }
        // <language slang="l:uuid:NAME" .../> under <languageVersions>
        NodeList langs = root.getElementsByTagName("language");
        for(int i = 0; i < langs.getLength(); i++) {
            if(langs.item(i).getParentNode().getParentNode() != root) continue;
            String slang = ((Element)langs.item(i)).getAttribute("slang");
            languages.add(new SLanguage(slang.substring(slang.lastIndexOf(':') + 1)));
        }
    }

    public String getModuleName() {
        return name;
    }

    public List<SDependency> getDeclaredDependencies() {
        return dependencies;
    }

    public List<SLanguage> getUsedLanguages() {
        return languages;
    }
}
