package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CategoriesElement extends ContainerElement
	implements TargetNamespace {
   public final CategoryElement[] mCategory;

   public CategoriesElement(CategoryElement[] category) {
      mCategory = category;
      addChild(category);
   }

   /**
    * Collects "Category" children in document order. If there are none, the result is an empty
    * array, never null.
    */
   public static CategoriesElement createInstance(Element element) {
      Vector<CategoryElement> categories = new Vector<CategoryElement>();
      for ( int j = element.getChildCount(), i = 0; i < j; i++ ) {
	 // Skips text and other non-element nodes, such as whitespace, so the cast below cannot fail.
	 if ( element.getType(i) != Element.ELEMENT )	continue;
	 Element child = (Element)element.getChild(i);
	 if ( child.getName().equals("Category") ) {
	    categories.add(CategoryElement.createInstance(child));
	 }
      }
      return new CategoriesElement(categories.toArray(new CategoryElement[0]));
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "Categories";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
