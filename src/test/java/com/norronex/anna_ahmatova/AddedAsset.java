package com.norronex.anna_ahmatova;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test helper: the app's assets plus one_date.epub, a book with a publication date alone. */
@Implements(AssetManager.class)
public class AddedAsset extends ShadowArscAssetManager14 {

	static final String NAME = "one_date.epub";

	@RealObject AssetManager realAssets;

	@Implementation
	protected String[] list(String path) throws IOException {
		String[] names = reflector(Real.class, realAssets).list(path);
		if (!path.isEmpty()) return names;
		names = Arrays.copyOf(names, names.length + 1);
		names[names.length - 1] = NAME;
		return names;
	}

	@Implementation
	protected InputStream open(String name) throws IOException {
		if (name.equals(NAME)) return AddedAsset.class.getResourceAsStream("/" + NAME);
		return reflector(Real.class, realAssets).open(name);
	}

	@ForType(AssetManager.class)
	interface Real {
		@Direct
		String[] list(String path) throws IOException;

		@Direct
		InputStream open(String name) throws IOException;
	}
}
