/*
 * Collects the optional settings of an ItemOperations request; nothing here parses a response.
 * Four public constructors each cover one use: a plain fetch, a fetch with credentials plus
 * body-part and rights-management settings, emptying a folder with DeleteSubFolders, and a move
 * with MoveAlways. All of them forward to a ten-argument private constructor that stores every
 * field and registers it as a child, leaving the unused slots null.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.AirSync.MIMESupportElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.RightsManagement.RightsManagementSupportElement;

/**
 * Options block refines an ItemOperations request element (Fetch, EmptyFolderContents or Move).
 */

public final class OptionsElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Options";
	
	public final SchemaElement mSchema;									// (Request) optional
	public final RangeElement mRange;									// (Request) optional
	public final MIMESupportElement mMIMESupport;						// (Request) optional
	public final BodyPreferenceElement[] mBodyPreferences;				// (Request) optional
	public final DeleteSubFoldersElement mDeleteSubFolders;				// (Request) optional
	public final MoveAlwaysElement mMoveAlways;							// (Request) optional
	public final UserNameElement mUserName;								// (Request) optional
	public final PasswordElement mPassword;								// (Request) optional
	public final BodyPartPreferenceElement mBodyPartPreference;			// (Request) optional
	public final RightsManagementSupportElement mRMSupport;				// (Request) optional
	
	/**
	 * Because every field is final, a new field has to be assigned here and passed to addChild
	 * like the others, and each delegating call then needs one more argument.
	 */
	private OptionsElement(
		final SchemaElement schema,
		final RangeElement range,
		final MIMESupportElement mime_support,
		final BodyPreferenceElement[] body_preferences,
		final DeleteSubFoldersElement delete_subfolders,
		final MoveAlwaysElement move_always,
		final UserNameElement user_name,
		final PasswordElement password,
		final BodyPartPreferenceElement body_part_preference,
		final RightsManagementSupportElement rm_support)
	{
		mSchema = schema; addChild(mSchema);
		mRange = range; addChild(mRange);
		mMIMESupport = mime_support; addChild(mMIMESupport);
		mBodyPreferences = body_preferences; addChild(mBodyPreferences);
		mDeleteSubFolders = delete_subfolders; addChild(mDeleteSubFolders);
		mMoveAlways = move_always; addChild(mMoveAlways);
		mUserName = user_name; addChild(mUserName);
		mPassword = password; addChild(mPassword);
		mBodyPartPreference = body_part_preference; addChild(mBodyPartPreference);
		mRMSupport = rm_support; addChild(mRMSupport);
	}
	
	public OptionsElement(
		final SchemaElement schema,
		final RangeElement range,
		final MIMESupportElement mime_support,
		final BodyPreferenceElement[] body_preferences)
	{
		// Leaves the folder, move, credential, body-part and rights-management slots null.
		this(schema, range, mime_support, body_preferences, null, null, null, null, null, null);
	}
	
	/**
	 * The parameters arrive in a different order than they are forwarded: user name and password
	 * sit before MIME support here but after the body preferences in the private constructor, so
	 * check positions when editing either list.
	 */
	public OptionsElement(
		final SchemaElement schema,
		final RangeElement range,
		final UserNameElement user_name,
		final PasswordElement password,
		final MIMESupportElement mime_support,
		final BodyPreferenceElement[] body_preference,
		final BodyPartPreferenceElement body_part_preference,
		final RightsManagementSupportElement rm_support)
	{
		// Example: a call with (s, r, u, p, m, b, bp, rm) is forwarded as (s, r, m, b, null, null,
		// u, p, bp, rm).
		this(schema, range, mime_support, body_preference, null, null, user_name, password, body_part_preference, rm_support);
	}
	
	/**
	 * Only the DeleteSubFolders slot is set; the other nine stay null.
	 */
	public OptionsElement(final DeleteSubFoldersElement delete_subfolders) {
		this(null, null, null, null, delete_subfolders, null, null, null, null, null);
	}
	
	/**
	 * Only MoveAlways is set here, and that flag itself writes nothing below EAS_14_0.
	 */
	public OptionsElement(final MoveAlwaysElement move_always) {
		this(null, null, null, null, null, move_always, null, null, null, null);
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
