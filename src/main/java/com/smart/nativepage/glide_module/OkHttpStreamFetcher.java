/*
 * Implements Glide's DataFetcher for InputStream data. Glide calls loadData to start a fetch and
 * report the result through the callback, calls cancel to abort it and cleanup to release
 * resources, and reads the two getters to learn the data type and its source.
 */
package com.smart.nativepage.glide_module;

import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.InputStream;

public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
	@Override
	public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {

	}

	@Override
	public void cleanup() {

	}

	@Override
	public void cancel() {

	}

	@NonNull
	@Override
	public Class<InputStream> getDataClass() {
		return null;
	}

	@NonNull
	@Override
	public DataSource getDataSource() {
		return null;
	}
}
