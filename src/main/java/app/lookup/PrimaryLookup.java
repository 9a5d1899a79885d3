package app.lookup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

public class PrimaryLookup implements FileHandleResolver {

    @Override
    public FileHandle resolve(String name) {
        // Resolves the name among the internal (bundled) files.
        return Gdx.files.internal(name);
    }
}
