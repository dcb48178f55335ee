/*
 * Packs a single value into a new Bundle next to a TYPE entry that names its Type, and reads it
 * back out. A receiver first calls parseBundleDataType, or the Parcelable variant that sets a
 * class loader first, to learn the kind, then calls the matching unbundle method, which reads that
 * kind's own key. Lists are stored inside a private Serializable wrapper under one key.
 */
package com.talvora.sdk.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * a helper to put data into a bundle and read it back
 */
public class BundleDataHelper {

	public static Bundle bundleException(final Exception e) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY.TYPE, Type.EXCEPTION.toString());
		bundle.putSerializable(KEY.EXCEPTION, e);
		return bundle;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Exception> T unbundleException(final Bundle bundle) {
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
		// assigns the result; a bundle without the key yields null.
		return (T) bundle.getSerializable(KEY.EXCEPTION);
	}

	public static Bundle bundleSerializable(final Serializable data) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY.TYPE, Type.SERIALIZABLE.toString());
		bundle.putSerializable(KEY.SERIALIZABLE_DATA, data);
		return bundle;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T unbundleSerializable(final Bundle bundle) {
		return (T) bundle.getSerializable(KEY.SERIALIZABLE_DATA);
	}
	
	public static Bundle bundleSerializableList(final List<? extends Serializable> dataList) {
		ListWrapper listWrapper = new ListWrapper(dataList);
		Bundle bundle = new Bundle();
		bundle.putString(KEY.TYPE, Type.SERIALIZABLE_LIST.toString());
		bundle.putSerializable(KEY.LIST_WAPPER, listWrapper);
		return bundle;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> List<T> unbundleSerializableList(final Bundle bundle) {
		ListWrapper listWrapper = (ListWrapper) bundle.getSerializable(KEY.LIST_WAPPER);
		// Null when no wrapper was stored; element types are not checked by the cast, only when
		// the caller reads elements.
		return (List<T>) (listWrapper == null ? null : listWrapper.wrappedList());
	} 
	
	public static Type parseBundleDataType(final Bundle bundle) {
		// valueOf throws IllegalArgumentException for a TYPE string that names no constant, and
		// NullPointerException when TYPE is absent.
		return Type.valueOf(bundle.getString(KEY.TYPE));
	}
	
	public static <T extends Parcelable> Type parseBundleDataTypeForParcelable(final Bundle bundle, final Class<T> clazz) {
		// The loader must be set before any read, because the first read unparcels the whole
		// bundle and a Parcelable entry can only be rebuilt with a loader that sees its class.
		bundle.setClassLoader(clazz.getClassLoader());
		return parseBundleDataType(bundle);
	}
	
	public static Bundle bundleParcelable(final Parcelable data) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY.TYPE, Type.PARCELABLE.toString());
		bundle.putParcelable(KEY.PARCELABLE_DATA, data);
		return bundle;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T unbundleParcelable(final Bundle bundle, final Class<T> clazz) {
		// Same ordering rule as above: set the loader before getParcelable triggers unparceling.
		bundle.setClassLoader(clazz.getClassLoader());
		return (T) bundle.getParcelable(KEY.PARCELABLE_DATA);
	}
	
	public static Bundle bundleByteArray(final byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY.TYPE, Type.BYTE_ARRAY.toString());
		bundle.putByteArray(KEY.BYTE_ARRAY, data);
		return bundle;
	}
	
	public static byte[] unbundleByteArray(final Bundle bundle) {
		return bundle.getByteArray(KEY.BYTE_ARRAY);
	}
	
	/**
	 * Constants are written by name via toString and read with valueOf, so renaming one breaks
	 * reading bundles built with the old name.
	 */
	public enum Type {
		EXCEPTION,
		SERIALIZABLE,
		SERIALIZABLE_LIST,
		PARCELABLE,
		BYTE_ARRAY,
	}
	
	private interface KEY {
		String EXCEPTION = "EXCEPTION";
		String BYTE_ARRAY = "BYTE_ARRAY";
		String TYPE = "TYPE";
		String LIST_WAPPER = "LIST_WAPPER";
		String PARCELABLE_DATA = "PARCELABLE_DATA";
		String SERIALIZABLE_DATA = "SERIALIZABLE_DATA";
	}
	
	/**
	 * Serializing the wrapper also serializes the list it holds, so the list's runtime class and
	 * elements must be serializable.
	 */
	private static class ListWrapper implements Serializable{
		/**
		 * Fixed so serialized wrappers keep deserializing after the class is recompiled.
		 */
		private static final long serialVersionUID = 1930276676005551169L;
		private List<? extends Serializable> mDataList;
		
		public ListWrapper(final List<? extends Serializable> dataList) {
			// The caller's list reference is kept as given.
			mDataList = dataList;
		}
		
		public List<? extends Serializable> wrappedList() {
			return mDataList;
		}
	}
}
