/*
 * Models the Flag container of an email item and builds it in one of two ways. The first takes
 * thirteen raw strings: each goes through its element's createInstance, and the parsed status
 * decides whether the combination is accepted. The second takes a parsed XML Flag node, matches
 * child tags by name and applies no checks. Both paths end in the private constructor, which
 * stores each part in a final field and registers it as a child of the container. When request XML
 * is written, the version decides whether the superclass writes the Flag or the buffer is returned
 * unchanged.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.Tasks.DateCompletedElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.DueDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.OrdinalDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.ReminderSetElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.ReminderTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.StartDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.SubOrdinalDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.UtcDueDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.UtcStartDateElement;

import org.kxml2.kdom.Element;

/**
 * The Flag element is only written for EAS versions 12.0 or above.
 * 
 * With an active status, StartDate and UTCStartDate must be given together,
 * DueDate and UTCDueDate must be given together, and ReminderTime is required
 * if ReminderSet is non-zero. A complete status requires CompleteTime.
 */
public final class FlagElement extends ContainerElement implements TargetNamespace {

    // items
    public final com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement mSubject;
    /**
     * Each field is set once in the constructor, and any of them may be null. The factories pass
     * null for tags missing from the XML, and the CLEARED and no-argument variants pass null for
     * all of them.
     */
    public final StatusElement mStatus;
    public final FlagTypeElement mFlagType;
    public final StartDateElement mStartDate;
    public final UtcStartDateElement mUTCStartDate;
    public final DueDateElement mDueDate;
    public final UtcDueDateElement mUTCEndDate;
    public final CompleteTimeElement mCompleteTime;
    public final ReminderSetElement mReminderSet;
    public final ReminderTimeElement mReminderTime;
    public final DateCompletedElement mDateCompleted;
    public final OrdinalDateElement mOrdinalDate;
    public final SubOrdinalDateElement mSubOrdinalDate;
    
    // constructor
    private FlagElement(
        com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement subject,
        StatusElement status,
        FlagTypeElement flagType,
        
        DateCompletedElement dateCompleted,
        CompleteTimeElement completeTime,

        StartDateElement startDate,
        DueDateElement dueDate,
        UtcStartDateElement utcStartDate,
        UtcDueDateElement utcEndDate,

        ReminderSetElement reminderSet,
        ReminderTimeElement reminderTime,
        
        OrdinalDateElement ordinalDate,
        SubOrdinalDateElement subOrdinalDate
    ) {
        // status
        mStatus = status;
        // Parts are registered in this order: status, type, start pair, due pair, subject,
        // complete time, reminder pair, date completed and the ordinal dates. That is not the
        // parameter order, so reordering these calls changes the order in which children are
        // handed to the container.
        addChild(mStatus);
        
        // flag type
        mFlagType = flagType;
        addChild(mFlagType);
        
        // start date
        mStartDate = startDate;
        addChild(mStartDate);
        
        mUTCStartDate = utcStartDate;
        addChild(mUTCStartDate);
        
        // due date
        mDueDate = dueDate;
        addChild(mDueDate);
        
        mUTCEndDate = utcEndDate;
        addChild(mUTCEndDate);
        
        // subject
        mSubject = subject;
        addChild(mSubject);

        // complete time
        mCompleteTime = completeTime;
        addChild(mCompleteTime);
        
        // reminder
        mReminderSet = reminderSet;
        addChild(mReminderSet);
        
        mReminderTime = reminderTime;
        addChild(mReminderTime);
        
        // date completed
        mDateCompleted = dateCompleted;
        addChild(mDateCompleted);
        
        // ordinal date
        mOrdinalDate = ordinalDate;
        addChild(mOrdinalDate);
        
        // sub-ordinal date
        mSubOrdinalDate = subOrdinalDate;
        addChild(mSubOrdinalDate);
    }
    
    /**
     * Create FlagElement object from data
     */
    public static FlagElement createInstance(
    	String subject_,
        String status_,
        String flagType_,
        
        String dateCompleted_,
        String completeTime_,
        
        String startDate_,
        String dueDate_,
        String utcStartDate_,
        String utcEndDate_,
        
        String reminderSet_,
        String reminderTime_,
        
        String ordinalDate_,
        String subOrdinalDate_
    ) {
        // Ends up null whenever the status branch rejects the combination. Each rejection prints
        // the raw strings involved to standard error instead of throwing.
        FlagElement 	flag;
        
        // Every string is converted first, so the checks below test the converted elements, not
        // the raw strings.
        com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement subject =
            com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement.createInstance(subject_);
        // Status is compared by reference with the StatusElement constants below, so a match
        // depends on this factory returning those same instances.
        StatusElement status = StatusElement.createInstance(status_);
        FlagTypeElement flagType = FlagTypeElement.createInstance(flagType_);
        
        DateCompletedElement dateCompleted = DateCompletedElement.createInstance(dateCompleted_);
        CompleteTimeElement completeTime = CompleteTimeElement.createInstance(completeTime_);
        
        StartDateElement startDate = StartDateElement.createInstance(startDate_);
        DueDateElement dueDate = DueDateElement.createInstance(dueDate_);
        UtcStartDateElement utcStartDate = UtcStartDateElement.createInstance(utcStartDate_);
        UtcDueDateElement utcEndDate = UtcDueDateElement.createInstance(utcEndDate_);
        
        // ReminderSet is later read with intValue(). A non-zero value makes ReminderTime mandatory
        // for an active flag, while zero or a missing ReminderSet leaves it optional.
        ReminderSetElement reminderSet = ReminderSetElement.createInstance(reminderSet_);
        ReminderTimeElement reminderTime = ReminderTimeElement.createInstance(reminderTime_);
        
        OrdinalDateElement ordinalDate = OrdinalDateElement.createInstance(ordinalDate_);
        SubOrdinalDateElement subOrdinalDate = SubOrdinalDateElement.createInstance(subOrdinalDate_);

        // status determines what optional elements are allowed or required
        if (status == StatusElement.ACTIVE) {
            // a given flag type is replaced by 'FollowUp'
            if (flagType != null) {
                // Any given flag type text, such as 'Read by Tuesday', is discarded and rebuilt as
                // 'FollowUp'. A null flag type stays null.
                flagType = FlagTypeElement.createInstance("FollowUp");
            }
            
            // both mStartDate and mUTCStartDate must be defined
            if ((startDate != null && utcStartDate == null) || (startDate == null && utcStartDate != null)) {
                // This tests that exactly one of the pair is present. Both set or both null
                // passes. A start date given with a null UTC start fails here, and the due-date
                // and reminder checks are then skipped.
                System.err.println(
                    String.format("Required: StartDate[%s], UTCStartDate[%s]", startDate_, utcStartDate_)
                );
                flag = null;
            }

            // both mDueDate and mUTCEndDate must be defined
            else if ((dueDate != null && utcEndDate == null) || (dueDate == null && utcEndDate != null)) {
                // Reached only when the start pair is consistent, and applies the same
                // one-without-the-other rule to the due dates.
                System.err.println(
                    String.format("Required: DueDate[%s], UTCDueDate[%s]", dueDate_, utcEndDate_)
                );
                flag = null;
            }
            
            // reminder time must be defined if reminder is set on
            else if ((reminderSet != null && reminderSet.intValue() != 0) && reminderTime == null) {
                // For example, a ReminderSet whose intValue() is 1 with no ReminderTime fails,
                // while one whose intValue() is 0 passes without it.
                System.err.println(
                    String.format("Required: ReminderTime[%s]", reminderTime_)
                );
                flag = null;
            }
            
            else {
                // All three checks passed, so every converted part is kept, including the replaced
                // flag type. Complete time, date completed and the ordinal dates go in without
                // checks.
                flag = new FlagElement(
                    subject,
                    status,
                    flagType,
                    dateCompleted,
                    completeTime,
                    startDate,
                    dueDate,
                    utcStartDate,
                    utcEndDate,
                    reminderSet,
                    reminderTime,
                    ordinalDate,
                    subOrdinalDate
                );
            }
            
        }
        
        else if (status == StatusElement.COMPLETE) {
            // Require mCompleteTime
            if (completeTime == null) {
            	// A complete flag is rejected only when CompleteTime is missing. DateCompleted is
            	// printed for context but is not required, and the start, due and reminder pairs
            	// are not checked in this branch.
            	System.err.println(
                    String.format("Required: CompleteTime[%s], DateCompleted[%s]", completeTime_, dateCompleted_)
                );
                flag = null;
            } else {
                flag = new FlagElement(
                    subject,
                    status,
                    flagType,
                    dateCompleted,
                    completeTime,
                    startDate,
                    dueDate,
                    utcStartDate,
                    utcEndDate,
                    reminderSet,
                    reminderTime,
                    ordinalDate,
                    subOrdinalDate
                );
            }
        }
        
        else if (status == StatusElement.CLEARED) {
            // Create an empty tag
            flag = new FlagElement(
                null,
                null,
                null,

                null,
                null,

                null,
                null,
                null,
                null,

                null,
                null,

                null,
                null
            );
        } else {
            // Any status that matches none of the three constants gives null without printing
            // anything. The CLEARED branch above drops every argument, status included, and builds
            // a Flag with no parts.
            flag = null;
        }
        
        // Callers must check for null, which comes from the three active-branch failures, the
        // complete-branch failure and an unmatched status.
        return flag;
    }
    
    /**
     * Create an empty Flag object
     */
    public static FlagElement createInstance() {
    	// Equivalent to the CLEARED result of the data factory: thirteen nulls and no checks.
    	return new FlagElement(null, null, null, null, null, null, null, null, null, null, null, null, null);
    }
    
    /**
     * Create FlagElement object from XML DOM entry
     */
    public static FlagElement createInstance(Element element) {
        // Every part starts null, so any tag absent from the XML stays null in the result.
        com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement subject = null;
        StatusElement status = null;
        FlagTypeElement flagType = null;
        DateCompletedElement dateCompleted = null;
        CompleteTimeElement completeTime = null;
        StartDateElement startDate = null;
        DueDateElement dueDate = null;
        UtcStartDateElement utcStartDate = null;
        UtcDueDateElement utcEndDate = null;
        ReminderSetElement reminderSet = null;
        ReminderTimeElement reminderTime = null;
        OrdinalDateElement ordinalDate = null;
        SubOrdinalDateElement subOrdinalDate = null;
        
        // Each child is cast to Element, so the Flag node is expected to hold only element
        // children.
        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element 	child = (Element)element.getChild(i);
            // Names are matched exactly and case-sensitively. An unlisted tag is skipped silently,
            // and a repeated tag overwrites the earlier value.
            String		child_tag = child.getName();
            
            if (child_tag.equals("Subject")) {
            	subject = com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement.createInstance(child);
            }
            else if (child_tag.equals("FlagStatus")) {
                status = StatusElement.createInstance(child);
            }
            else if (child_tag.equals("FlagType")) {
                flagType = FlagTypeElement.createInstance(child);
            }
            else if (child_tag.equals("DateCompleted")) {
                dateCompleted = DateCompletedElement.createInstance(child);
            }
            else if (child_tag.equals("CompleteTime")) {
                completeTime = CompleteTimeElement.createInstance(child);
            }
            else if (child_tag.equals("StartDate")) {
                startDate = StartDateElement.createInstance(child);
            }
            else if (child_tag.equals("DueDate")) {
                dueDate = DueDateElement.createInstance(child);
            }
            else if (child_tag.equals("UTCStartDate")) {
                utcStartDate = UtcStartDateElement.createInstance(child);
            }
            else if (child_tag.equals("UTCDueDate")) {
                // UTCDueDate fills utcEndDate, the value the data factory receives as its ninth
                // argument.
                utcEndDate = UtcDueDateElement.createInstance(child);
            }
            else if (child_tag.equals("ReminderSet")) {
                reminderSet = ReminderSetElement.createInstance(child);
            }
            else if (child_tag.equals("ReminderTime")) {
                reminderTime = ReminderTimeElement.createInstance(child);
            }
            else if (child_tag.equals("OrdinalDate")) {
                ordinalDate = OrdinalDateElement.createInstance(child);
            }
            else if (child_tag.equals("SubOrdinalDate")) {
                subOrdinalDate = SubOrdinalDateElement.createInstance(child);
            }
        }
        
        // No status rules are applied here. The Flag is built from whatever tags were present,
        // even with no FlagStatus at all or with a start date that lacks its UTC pair.
        return new FlagElement(
            subject,
            status,
            flagType,

            dateCompleted,
            completeTime,

            startDate,
            dueDate,
            utcStartDate,
            utcEndDate,

            reminderSet,
            reminderTime,
            
            ordinalDate,
            subOrdinalDate
        );
    }
    
    /**
     * Make up request XML
     * 
     * Valid only for EAS versions 12.0 and above.
     */
    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace targetNamespace, Namespace[] embeddedNamespaces, EASVersion version, BaseElement requestSchema) {
        // compareTo returns zero or more for 12.0 and later, so those versions get the superclass
        // output. A 2.5 session compares below zero and gets the buffer back unchanged, so nothing
        // of the Flag is written.
        if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(buffer, targetNamespace, embeddedNamespaces, version, requestSchema);
        } else {
            return buffer;
        }
    }
    
    // interface methods
    
	@Override
    public Namespace targetNamespace() {
	    return TARGET_NAMESPACE;
    }

	@Override
    public String tagName() {
	    // The Element factory above never compares the node's own name with this tag; it checks
	    // only the names of its children.
	    return "Flag";
    }

}
