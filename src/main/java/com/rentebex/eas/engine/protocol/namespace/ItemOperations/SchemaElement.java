package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The schema for a file.
 *
 * <p> SchemaElement:</p>
 *      <ol>
 *          <li>DTD definition; document library / r:Schema = element Schema { anyElement }
 *          <li/>DTD definition; s:Schema = element Schema { anyElement }
 *      </ol>
 */
public final class SchemaElement extends ContainerElement implements TargetNamespace {

    /**
     * Adds no fields, constructor or parser. The anyElement content is not modelled beyond what
     * ContainerElement provides.
     */
    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Schema";}
}
