package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

/**
 * The {@code Range} element specifies a byte-range request for document library files.
 * Values are formatted as string.
 * Multiple byte ranges can be specified using commas.
 *
 * <p> RangeElement:</p>
 *      <ol>
 *          <li>DTD definition; document library / r:Range = element Range { string_type }
 *          <li/>DTD definition; s:Range = element Range { string_type }
 *          <li/>The byte-range specified in the first occurrence of range is from 0 to 499, inclusive.
 *              <ol>
 *                  <li/>0-499
 *              </ol>
 *          <li/>The byte-range specified in the second occurrence of the range is from 500 to 999, inclusive.
 *              <ol>
 *                  <li/>500-999
 *              </ol>
 *          <li/>The byte-range specified in the third occurrence of range is from 500 to the end of the file.
 *              <ol>
 *                  <li/>500-
 *              </ol>
 *          <li/>The byte-range specified in the fourth occurrence of range is the last 500 bytes of the file.
 *              <ol>
 *                  <li/>-500
 *              </ol>
 *          <li/>The byte-range specified in the fifth occurrence of range is from 1 to 100 bytes and from 200 to 300 bytes of the file.
 *              <ol>
 *                  <li/>1-100,200-300
 *              </ol>
 *      </ol>
 */
public final class RangeElement extends StringElement implements TargetNamespace {

    /**
     * The range text is stored as given; nothing here parses or checks it. One value can hold
     * several comma-separated ranges, such as "1-100,200-300", or open ends such as "500-" and
     * "-500".
     */
    public RangeElement(String name) {
        super(name);
    }

    /** The range start-end, both inclusive. */
    public RangeElement(int start, int end) {
        this(start + "-" + end);
    }


    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Range";}
}
