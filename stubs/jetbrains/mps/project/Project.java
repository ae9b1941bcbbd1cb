// Stand-in for JetBrains MPS: a project folder whose .mps/modules.xml lists its modules.
package jetbrains.mps.project;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.mps.openapi.module.SModule;
import org.jetbrains.mps.openapi.module.SRepository;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Project {

    private final Path dir;
    private final SRepository repository = new SRepository();

    protected Project(File folder) throws Exception {
        dir = folder.toPath().toAbsolutePath().normalize();
        File modules = dir.resolve(".mps/modules.xml").toFile();
        if(!modules.isFile())
            throw new RuntimeException("not an MPS project, missing: " + modules);
        NodeList paths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(modules)
                .getElementsByTagName("modulePath");
        for(int i = 0; i < paths.getLength(); i++) {
            String path = ((Element)paths.item(i)).getAttribute("path").replace("$PROJECT_DIR$", dir.toString());
            repository.getModules().add(new SModule(new File(path)));
        }
    }

    public String getName() {
        return dir.getFileName().toString();
    }

    public SRepository getRepository() {
        return repository;
    }
}
