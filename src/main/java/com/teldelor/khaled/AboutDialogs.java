package com.teldelor.khaled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

	/**
	 * Create the about dialog with appropriate details (i.e. app version).
	 * 
	 * @return the about dialog
	 */
	static AlertDialog createAboutDialog(final Context context) {
		final String title = context.getString(R.string.about_dialog_title,
				context.getString(R.string.app_name));

		// Both the inflated views and the builder at the end use this wrapper, so the AboutDialog
		// style applies to the content and to the dialog frame.
		final Context wrapper = new ContextThemeWrapper(context,
				R.style.AboutDialog);

		// No parent is passed, so the layout stays detached until setView attaches it to the
		// dialog.
		final View layout = View.inflate(wrapper, R.layout.about_dialog, null);

		final TextView tvVersion = (TextView) layout
				.findViewById(R.id.app_version);

		if (tvVersion != null) {
			final String version = getAppVersion(context);

			// Html.fromHtml lets the string resource and its argument carry markup.
			tvVersion.setText(Html.fromHtml(context.getString(
					R.string.about_dialog_app_version, version)));
		}

		final TextView tvDeveloper = (TextView) layout
				.findViewById(R.id.app_developer);

		if (tvDeveloper != null) {
			// The b tags make the name render bold once fromHtml parses the formatted string.
			final String developer = "<b>" + "Example Studio" + "</b>";

			tvDeveloper.setText(Html.fromHtml(context.getString(
					R.string.about_dialog_developed_by, developer)));

			// The developer line is made visible explicitly, so the layout may declare it hidden
			// by default.
			tvDeveloper.setVisibility(View.VISIBLE);
		}

		final TextView tvBuildVersion = (TextView) layout
				.findViewById(R.id.build_version);

		if (tvBuildVersion != null) {
			final String buildVersion = "4.5.2/331";

			// Unlike the lines above, this text is set without HTML parsing.
			tvBuildVersion.setText(context.getString(
					R.string.about_dialog_build_version, buildVersion));
		}

		final TextView tvCopyright = (TextView) layout
				.findViewById(R.id.copyright);

		if (tvCopyright != null) {
			final String copyrightText = context
					.getString(R.string.about_dialog_copyright, "2015");
			tvCopyright.setText(copyrightText);
		}

		final View aboutSeparatorView = layout
				.findViewById(R.id.about_separator);

		if (aboutSeparatorView != null) {
			aboutSeparatorView.setVisibility(View.VISIBLE);
		}

		final View aboutAndromoView = layout.findViewById(R.id.about_andromo);

		// This view and the ones below are hidden whenever the layout contains them.
		if (aboutAndromoView != null) {
			aboutAndromoView.setVisibility(View.GONE);
		}

		final View imageView = layout.findViewById(R.id.andromo_logo);

		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}

		final View andromoBanner = layout.findViewById(R.id.andromo_banner);

		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		final TextView textView = (TextView) layout
				.findViewById(R.id.custom_text);

		if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		final View laView = layout.findViewById(R.id.analytics_notice);

		if (laView != null) {
			laView.setVisibility(View.GONE);
		}

		// The OK button has a null listener, so it only dismisses the dialog. The dialog is
		// created here but not shown, so the caller must show it.
		return new AlertDialog.Builder(wrapper).setTitle(title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.ic_launcher_icon).create();
	}

	/**
	 * Returns the app version name as listed in AndroidManifest.xml
	 * 
	 * @return the app version name
	 */
	private static String getAppVersion(final Context context) {
		// This empty string is returned when getPackageInfo throws NameNotFoundException.
		String pkgVersion = "";

		try {
			final PackageManager manager = context.getPackageManager();

			// Looks up this app's own package to read the version name from its manifest.
			final PackageInfo info = manager.getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);

			pkgVersion = info.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			// fall back to an empty version name
		}

		return pkgVersion;
	}
}
