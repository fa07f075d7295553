package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4plib.R;

import java.util.ArrayList;

/**
 * A swipeable picture gallery: one page fragment per picture in a pager. The pictures come from
 * the arguments, made with {@link #newArgBundleBuilder()}; subclasses choose the page fragment
 * class with {@link #createGalleryPageFragment()}.
 */
public class GalleryFragment extends Fragment {

	private static final String ARG_FILE_URIS = "galleryFileUris";
	private static final String ARG_NUMBERS = "galleryItemNumbers";
	private static final String ARG_CREDITS = "galleryCredits";
	private static final String ARG_DESCRIPTIONS = "galleryDescriptions";

	protected ViewPager mPager;

	public static ArgBundleBuilder newArgBundleBuilder() {
		return new ArgBundleBuilder();
	}

	/**
	 * Collects the pictures in gallery order; build() gives the fragment's arguments.
	 */
	public static class ArgBundleBuilder {
		private final ArrayList<String> mFileUris = new ArrayList<>();
		private final ArrayList<String> mNumbers = new ArrayList<>();
		private final ArrayList<String> mCredits = new ArrayList<>();
		private final ArrayList<String> mDescriptions = new ArrayList<>();

		public ArgBundleBuilder addPicture(String pictureFileUri, String numberStr, String copyrightStr, String descriptionStr) {
			mFileUris.add(pictureFileUri);
			mNumbers.add(numberStr);
			mCredits.add(copyrightStr);
			mDescriptions.add(descriptionStr);
			return this;
		}

		public Bundle build() {
			Bundle b = new Bundle();
			b.putStringArrayList(ARG_FILE_URIS, mFileUris);
			b.putStringArrayList(ARG_NUMBERS, mNumbers);
			b.putStringArrayList(ARG_CREDITS, mCredits);
			b.putStringArrayList(ARG_DESCRIPTIONS, mDescriptions);
			return b;
		}
	}

	public GalleryPageFragment createGalleryPageFragment() {
		return new GalleryPageFragment();
	}

	/**
	 * The page fragment of one picture, with the picture's values under the keys the page reads.
	 */
	public GalleryPageFragment createGalleryPageFragmentWithArguments(String pictureFileUri, String numberStr, String copyrightStr, String descriptionStr) {
		GalleryPageFragment fragment = createGalleryPageFragment();
		Bundle args = new Bundle();
		args.putString("galleryFileUri", pictureFileUri);
		args.putString("galleryItemNumber", numberStr);
		args.putString("galleryCredit", copyrightStr);
		args.putString("galleryDescription", descriptionStr);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_fragment, container, false);
		mPager = view.findViewById(R.id.gallery_pager);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		final ArrayList<String> fileUris = args != null ? args.getStringArrayList(ARG_FILE_URIS) : null;
		final ArrayList<String> numbers = args != null ? args.getStringArrayList(ARG_NUMBERS) : null;
		final ArrayList<String> credits = args != null ? args.getStringArrayList(ARG_CREDITS) : null;
		final ArrayList<String> descriptions = args != null ? args.getStringArrayList(ARG_DESCRIPTIONS) : null;
		// The adapter is set before the pager asks for its first page, so a page fragment made
		// here already sees the page count.
		mPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@NonNull
			@Override
			public Fragment getItem(int position) {
				return createGalleryPageFragmentWithArguments(fileUris.get(position), numbers.get(position), credits.get(position), descriptions.get(position));
			}

			@Override
			public int getCount() {
				return fileUris != null ? fileUris.size() : 0;
			}
		});
	}
}
