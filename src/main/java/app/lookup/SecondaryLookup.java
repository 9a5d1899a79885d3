package app.lookup;

import app.files.FileCopier;
import app.finder.Finder;
import app.log.Logger;

public class SecondaryLookup implements Finder {

    @Override
    public FileCopier find(String name) {
        // Resolves the name through the shared Logger.registry secondary table.
        return Logger.registry.findSecondary(name);
    }
}
