/*
 * Builds the ItemOperations Response container from a parsed node by collecting every
 * EmptyFolderContents and Fetch child into two typed arrays, which the constructor stores and adds
 * as children.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The base container element for ItemOperations response data.
 * This element contains zero or more {@code Fetch} and {@code EmptyFolderContents} response elements.
 *
 * <p> ResponseElement:</p>
 *      <ol>
 *          <li>DTD definition: {@code ItemOperations:Response = element Response { ( Fetch | EmptyFolderContents)* }}
 *      </ol>
 */
public final class ResponseElement extends ContainerElement implements TargetNamespace {

    public final EmptyFolderContentsElement[] mEmptyFolderContents;
    public final FetchElement[] mFetch;


    /**
     * Children are added as the whole EmptyFolderContents array and then the whole Fetch array.
     * Interleaved input such as Fetch, EmptyFolderContents, Fetch therefore comes out grouped,
     * with mEmptyFolderContents of length 1 and mFetch of length 2.
     */
    public ResponseElement(EmptyFolderContentsElement[] emptyFolderContents, FetchElement[] fetch) {
        this.mEmptyFolderContents = emptyFolderContents;
        this.addChild(emptyFolderContents);
        this.mFetch = fetch;
        this.addChild(fetch);
    }


    public static ResponseElement createInstance(Element response) {
        Vector<EmptyFolderContentsElement> emptyFolderContentsVector = new Vector<>();
        Vector<FetchElement> fetchVector = new Vector<>();

        // Other tags are skipped; each child must be an Element or the cast throws
        // ClassCastException.
        for (int i=0, n=response.getChildCount(); i<n; ++i) {
            Element element = (Element) response.getChild(i);
            String tagname = element.getName();

            if (tagname.equals("EmptyFolderContents")) {
                emptyFolderContentsVector.add(EmptyFolderContentsElement.createInstance(element));
            } else if (tagname.equals("Fetch")) {
                fetchVector.add(FetchElement.createInstance(element));
            }
        }

        // toArray with a zero-length typed array yields an array of the right element type. A
        // response with no matching children gives empty arrays, not null.
        return new ResponseElement(emptyFolderContentsVector.toArray(new EmptyFolderContentsElement[0]), fetchVector.toArray(new FetchElement[0]));
    }


    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Response";}
}
