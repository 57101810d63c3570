/*
 * Space management screen for four groups of app files: preferences, messages, fonts and cache
 * data. onCreate collects each group from its directory with a file filter, shows its recursive
 * size and enables its clear button only when that size is above zero. Preferences, messages and
 * fonts are cleared through a confirmation dialog whose callback receives the files, while cache
 * is cleared at once. A result for request code 7 with RESULT_OK deletes the preference files and
 * ends the process.
 */
package com.valnelin.sms.activity.support;

import app.common.SizeFormatter;
import app.lazy.Seq;
import app.lazy.Seqs;
import app.verify.PackageVerifier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.LockableActivity;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.utils.FileUtils;
import com.valnelin.utils.PlatformCompat;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

public final class ManageSpaceActivity extends LockableActivity
{
	private long totalSize(Seq<File> files) {
		// Sums the recursive size of every file or directory in the sequence as a long; an empty
		// sequence gives 0.
		return files.toNumbers(this::fileSize).total().longValue();
	}
	/**
	 * Set in onCreate and read later by clearPrefs, so clearPrefs relies on onCreate having run.
	 */
	Seq<File> prefFiles;
	@Override
	protected final int getThemeId( )
	{
		// Lollipop and later use the light theme, older releases the dark one.
		return PlatformCompat.atLeastLollipop ? R.style.Theme_Lighttheme : R.style.Theme_Darktheme;
	}

	@Override
	protected final void initAfterCreate( )
	{
		super.initAfterCreate();
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.show();
	}

	@Override
	protected final void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Other request codes and non-OK results are only forwarded to the base class.
		if( requestCode == 7 && resultCode == RESULT_OK ) {
			clearPrefs();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	final void clearPrefs() {
		// The size label is zeroed before the process is ended, since no code runs after
		// killProcess.
		deleteAll(prefFiles);
		setUsedSpace(R.id.clearPref, R.id.prefUsedSpace, 0);
		PlatformCompat.killProcess();

	}

	@Override
	protected final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_space);
		// The parent of the files directory is the app's private data directory, which is scanned
		// below for the cache group.
		final File dataDir = getFilesDir().getParentFile();
		final AppPreferences settings = AppPreferences.getInstance();
		final ManageSpaceActivity host = this;
		{
			// Clear preferences button
			LinkedList<File> myFiles = new LinkedList<File>();
			Collections.addAll(myFiles, FileUtils.listFiltered(StorageDirs.getDatabasesDir(host), IncludedNameFilter.getInstance()));
			Collections.addAll(myFiles, FileUtils.listFiles(StorageDirs.getSharedPrefsDir(host)));
			prefFiles = Seqs.of(myFiles);
		}
		final Seq<File> messageFiles;
		{
			// Clear messages button
			LinkedList<File> myFiles = new LinkedList<File>();
                        Collections.addAll(myFiles, FileUtils.listFiltered(StorageDirs.getDatabasesDir(host), MessagesDbFilter.getInstance()));
                        Collections.addAll(myFiles, FileUtils.listFiltered(StorageDirs.getMmsPartsDir(host), ExcludedNameFilter.getInstance()));
			messageFiles = Seqs.of(myFiles);
		}
		final Seq<File> fontFiles;
		{
			// Clear fonts button
			LinkedList<File> myFiles = new LinkedList<File>();
                        Collections.addAll(myFiles, FileUtils.listWithFileFilter(StorageDirs.getFontPacksDir(host), DirectoryFilter.getInstance()));
			fontFiles = Seqs.of(myFiles);
		}
		final Seq<File> cacheFiles;
		{
			// Clear data button
			LinkedList<File> myFiles = new LinkedList<File>();
			File cacheDir = getCacheDir();
			// The cache directory is added only if it exists, so a missing one adds nothing to the
			// size or the delete.
			if( cacheDir.exists() ) {
				myFiles.add(cacheDir);
			}
                        Collections.addAll(myFiles, FileUtils.listWithFileFilter(dataDir, ManageSpaceFileFilter.getInstance()));
			cacheFiles = Seqs.of(myFiles);
		}
		findViewById(R.id.clearPref).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// The stronger warning is chosen only when the secondary lock is on and an
				// encrypted private password is stored; either condition alone gives the normal
				// message.
				final boolean clearLocked = settings.secondaryLockEnabled && settings.getPreferences("Preferences").contains("encryptedPrivatePassword");
				StyledDialogBuilder.questionDialog(host)
						.setMessageRes(clearLocked ? R.string.ask_clear_pref_privacy : R.string.ask_clear_pref)
				.setPositiveListener(new ConfirmCallback(host, clearLocked, host))
				.show2();
			}
		});
		findViewById(R.id.clearMessages).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				StyledDialogBuilder.questionDialog(host)
						.setMessageRes(R.string.ask_clear_messages)
				.setPositiveListener(new ClearMessagesCallback(host, messageFiles))
				.show2();
			}
		});
		findViewById(R.id.clearFonts).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				StyledDialogBuilder.questionDialog(host)
						.setMessageRes(R.string.ask_clear_fonts)
				.setPositiveListener(new ClearFontsCallback(host, fontFiles))
				.show2();
			}
		});
		findViewById(R.id.clearCache).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Unlike the other groups, cache is deleted with no confirmation dialog.
				deleteAll(cacheFiles);
				setUsedSpace(R.id.clearCache, R.id.cacheUsedSpace, 0);
			}
		});
		// Initial labels and button states; a group measuring 0 starts with its button disabled.
		setUsedSpace(R.id.clearPref, R.id.prefUsedSpace, totalSize(prefFiles));
		setUsedSpace(R.id.clearMessages, R.id.messagesUsedSpace, totalSize(messageFiles));
		setUsedSpace(R.id.clearFonts, R.id.fontsUsedSpace, totalSize(fontFiles));
		setUsedSpace(R.id.clearCache, R.id.cacheUsedSpace, totalSize(cacheFiles));
	}
	final void setUsedSpace(int clearId, int textId, long size ) {
		View button = findViewById(clearId);
		// A size of 0 disables the button, so once a group is cleared its button stays off until
		// the screen is created again.
		button.setEnabled(size > 0);
		TextView clearPref = (TextView) findViewById(textId);
		clearPref.setText(getString(R.string.used_space, SizeFormatter.format(size)));
	}
	final void deleteAll( Seq<File> myFiles )
	{
                // Each entry is deleted recursively; entries stay in the sequence, so a later size
                // of the same sequence measures whatever is left on disk.
                myFiles.forEach(this::deleteRecursive);
        }
	final void deleteRecursive( File fileOrDirectory )
	{
		// Children are deleted first so each directory is empty when its own delete runs, since
		// File.delete does not remove a non-empty directory; a plain file, or a directory whose
		// listing is null, is deleted directly.
		final File[] children = FileUtils.listFiles(fileOrDirectory);
		if( fileOrDirectory.isDirectory() && children != null ) {
                        for( File child : children ) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
	final long fileSize( File fileOrDirectory )
	{
		long size = 0;
		if( fileOrDirectory.isFile() ) {
                        // Plain files are measured by PackageVerifier.getFileSize; anything else
                        // is treated as a directory and summed over its children, so a folder
                        // holding 10 KB and 5 KB files gives 15 KB.
                        size = PackageVerifier.getFileSize(fileOrDirectory);
		} else {
                        for( File child : FileUtils.listFiles(fileOrDirectory) ) {
				size += fileSize(child);
			}
		}
		return size;
	}

	// Matching rules used by the file filters above
	static boolean isPreferencesDb( String name )
	{
		return name.startsWith("smartsms.db");
	}

	static boolean isMmsPart( String name )
	{
		return name.startsWith("PART_");
	}

	static boolean isMessagesDb( String name )
	{
		return name.startsWith("content.db");
	}

	static boolean isAppDir( File file )
	{
		return file.isDirectory() && file.getName().startsWith("app_");
	}
}
