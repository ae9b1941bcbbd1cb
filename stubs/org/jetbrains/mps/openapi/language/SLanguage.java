// Stand-in for JetBrains MPS: a language that a module uses.
package org.jetbrains.mps.openapi.language;

public class SLanguage {

    private final String qualifiedName;

    public SLanguage(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }
}
