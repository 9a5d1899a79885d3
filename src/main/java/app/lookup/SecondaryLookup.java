package app.lookup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

public class SecondaryLookup implements FileHandleResolver {

    @Override
    public FileHandle resolve(String name) {
        // Resolves the name among the local files.
        return Gdx.files.local(name);
    }
}
