/*
 * Assembles the Options block of a Search request. Four public constructors cover different
 * combinations of options and pass null for the slots they leave out. All of them funnel into one
 * private constructor, which fills every field and registers children in a fixed order: deep
 * traversal, rebuild results, range, body preferences, MIME support, schema, picture.
 * DeepTraversal and RebuildResults write nothing below EAS 12.0, so the same options object can
 * produce fewer tags on older versions.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.AirSync.MIMESupportElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The Options element contains specifications for options.
 * <p>
 * OptionsElement = [ RebuildResultsElement ], [ DeepTraversalElement ], [ RangeElement ], [ SchemaElement ], [ MIMESupportElement ], [ BodyPreferenceElement ].
 */
public final class OptionsElement extends ContainerElement implements TargetNamespace {
    // Children element
    public final DeepTraversalElement mDeepTraversal;
    public final RebuildResultsElement mRebuildResults;
    public final RangeElement mRange;
    public final BodyPreferenceElement[] mBodyPreferences;
    public final MIMESupportElement mMIMESupport;
    public final SchemaElement mSchema;
    public final PictureElement mPicture;

    /**
     * Range-only options: every other slot is null.
     */
    public OptionsElement(RangeElement range) {
        this(null, null, null, range, null, null);
    }

    /**
     * Body preferences, range and the two 12.0-only flags; MIME support, schema and picture stay
     * null.
     */
    public OptionsElement(BodyPreferenceElement[] preferences, RangeElement range, DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults) {
        this(preferences, null, null, range, deepTraversal, rebuildResults);
    }

    /**
     * Every option except picture.
     */
    public OptionsElement(BodyPreferenceElement[] preferences, MIMESupportElement mimeSupport, SchemaElement schema, RangeElement range, DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults) {
        this(preferences, mimeSupport, schema, range, deepTraversal, rebuildResults, null);
    }

    /** A range and the pictures wanted with GAL results. */
    public OptionsElement(RangeElement range, DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults, PictureElement picture) {
        this(null, null, null, range, deepTraversal, rebuildResults, picture);
    }

    /**
     * Each field is assigned before its addChild call, so the registered child and the public
     * field are the same reference. The registration order differs from the parameter order.
     */
    private OptionsElement(BodyPreferenceElement[] preferences, MIMESupportElement mimeSupport, SchemaElement schema, RangeElement range, DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults, PictureElement picture) {
        super();
        mDeepTraversal = deepTraversal;
        addChild(mDeepTraversal);
        mRebuildResults = rebuildResults;
        addChild(mRebuildResults);
        mRange = range;
        addChild(mRange);
        mBodyPreferences = preferences;
        addChild(mBodyPreferences);
        mMIMESupport = mimeSupport;
        addChild(mMIMESupport);
        mSchema = schema;
        addChild(mSchema);
        mPicture = picture;
        addChild(mPicture);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "Options";
    }
}
