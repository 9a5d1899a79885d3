package app.lookup;

import app.files.FileCopier;
import app.finder.Finder;
import app.log.Logger;

public class PrimaryLookup implements Finder {

    @Override
    public FileCopier find(String name) {
        // Resolves the name through the shared Logger.registry primary table.
        return Logger.registry.findPrimary(name);
    }
}
