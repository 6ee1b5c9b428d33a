/*
 * Flattens a MethodFault or RuntimeFault into plain name/value records and rebuilds an equivalent
 * exception from them. The exception constructor walks the fault by reflection. Each property with
 * both a getter and a setter is read and stored as a string record under a path such as 'Vm.Name'
 * or 'Disks[2]'. Nested data objects and arrays are descended into, and nested faults, including
 * the fault cause, become wrappers of their own. getException works the other way: it instantiates
 * the recorded type, restores message and cause, then replays the records in name order so each
 * parent object or array exists before its children are set. The only state is the two record sets
 * plus type name, message and cause, filled once by a constructor.
 */
package com.vmware.jvsl.util.exception.mapper;

import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.MethodUtils;
import org.springframework.util.ClassUtils;

/**
 * This class works as wrapper for a vmodl fault.
 * It supports conversion of the fault into
 * a set of simple property holders and vice versa -
 * convert these holders back into the equivalent {@link Exception}.
 */
public class ExceptionInfoWrapper {
    /**
     * Max length of exception message <br>
     */
    private static final int MAX_MESSAGE_LENGTH
        = 2000;

    /**
     * Prefix of ordinary getters. It is also stripped from the method name to form the property
     * name, so 'getFaultCause' yields 'FaultCause'.
     */
    private static final String GETTER_PREFIX
        = "get";

    /**
     * Prefix of boolean getters such as 'isFoo'; it is tested only when the name does not start
     * with 'get'.
     */
    private static final String BOOLEAN_GETTER_PREFIX
        = "is";

    /**
     * Prefix of one-argument setters, used both to pair getters with setters and, in setProperty,
     * to find the method that restores a value.
     */
    private static final String SETTER_PREFIX
        = "set";

    /**
     * Excluded at every nesting level, so the result of getClass() is never recorded.
     */
    private static final String CLASS_PROPERTY_NAME
        = "Class";
    /**
     * Message, FaultMessage, FaultCause and StackTrace are skipped only on the top-level fault;
     * message and cause travel in their own fields instead.
     */
    private static final String MESSAGE_PROPERTY_NAME
        = "Message";
    private static final String FAULT_MESSAGE_PROPERTY_NAME
        = "FaultMessage";
    private static final String FAULT_CAUSE_PROPERTY_NAME
        = "FaultCause";
    private static final String STACK_TRACE_PROPERTY_NAME
        = "StackTrace";

    /**
     * Skipped only on objects whose class is a DynamicData subtype; on any other class a property
     * of this name is recorded normally.
     */
    private static final String DYNAMIC_PROPERTY_NAME
        = "DynamicProperty";

    /**
    * Separator between MO type and MO value.
    */
   private static final String MO_VALUES_SEPARATOR
       = "|";

   /**
    * Nested fields support: indicates DataObject (or DynamicData, e.g.
    * LocalizableMessage) is here.
    */
   private static final String DATA_NESTED
       = "nested";

    /** Search for array items names */
    private static final Pattern ARRAY_INDEX_PATTERN = Pattern
            .compile("^(.+)\\[(\\d+)\\]$");

    /**
     * Binary class name of the wrapped fault. getException loads the class by this name, so it
     * must be non-empty there.
     */
    private String typeName;
    /**
     * Message, capped at MAX_MESSAGE_LENGTH characters when taken from a live exception.
     */
    private String message;
    /**
     * Wrapper of the fault cause. It is null when there is no cause or when the cause is not
     * itself a MethodFault or RuntimeFault.
     */
    private ExceptionInfoWrapper cause;
    /**
     * Plain records keyed by dotted or indexed path. Their values are strings, or null for types
     * populateProperty does not encode.
     */
    private final Set<ExceptionInfoProperty> properties;
    /**
     * Records of exception-typed properties; each holds a nested wrapper instead of a string.
     */
    private final Set<ExceptionInfoFaultProperty> faultProperties;

    /**
     * Constructor making instance of helper class
     * for an {@link java.lang.Exception}.<br>
     * Note that the '<code>exception</code>'
     * must be a subclass of the {@link com.vmware.vim.binding.vmodl.MethodFault}
     * or {@link com.vmware.vim.binding.vmodl.RuntimeFault}.
     *
     * @param exception I
     *            An instance of {@link java.lang.Exception} to be converted.
     */
    public ExceptionInfoWrapper(
            final Exception exception) {
        // Both sets must exist before setException runs, because populateProperties clears and
        // fills them.
        this.properties = new HashSet<ExceptionInfoProperty>();
        this.faultProperties = new HashSet<ExceptionInfoFaultProperty>();
        setException(exception);
    }

    /**
     * Constructor making instance of helper class directly from its parts.<br>
     *
     * @param typeName I
     *            The type of exception.
     * @param message I
     *            The exception message.
     * @param cause I
     *            The 'FaultCause' of this {@link com.vmware.vim.binding.vmodl.MethodFault}.
     * @param properties I
     *            A set of  properties belonging to this {@link com.vmware.vim.binding.vmodl.MethodFault}.
     * @param faultProperties
     *            I A set of fault properties belonging to this
     *              {@link com.vmware.vim.binding.vmodl.MethodFault}.
     */
    public ExceptionInfoWrapper(
                final String typeName,
                final String message,
                final ExceptionInfoWrapper cause,
                Set<ExceptionInfoProperty> properties,
                Set<ExceptionInfoFaultProperty> faultProperties) {
        // Null sets are replaced with empty ones so the getters and extractProperties never see
        // null. Non-null sets are kept by reference, not copied.
        if (properties == null) {
            properties = new HashSet<ExceptionInfoProperty>();
        }
        if (faultProperties == null) {
            faultProperties = new HashSet<ExceptionInfoFaultProperty>();
        }
        this.typeName = typeName;
        this.message = message;
        this.cause = cause;
        this.properties = properties;
        this.faultProperties = faultProperties;
    }

    /**
     * Returns the type name of this exception.
     * @return I The type name.
     */
    public String getTypeName() {
        return this.typeName;
    }

    /**
     * Returns the message of this exception.
     * @return I The message,
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the wrapper around the fault cause of this exception.
     * @return I The wrapped fault cause, or null.
     */
    public ExceptionInfoWrapper getCause() {
        return this.cause;
    }

    /**
     * Returns a set of properties belonging to this exception.
     * @return I A set of properties.
     *         If the set has not been assigned yet it may be empty (never null).
     */
    public Set<ExceptionInfoProperty> getProperties() {
        // The live set is returned, so changes made by a caller affect what a later getException
        // call rebuilds.
        return this.properties;
    }

    /**
     * Returns a set of fault properties belonging to this exception.
     * @return I A set of fault properties.
     *         If the set has not been assigned yet it may be empty (never null).
     */
    public Set<ExceptionInfoFaultProperty> getFaultProperties() {
        return this.faultProperties;
    }

    /**
     * Performs the conversion of the {@link java.lang.Exception} to
     * this helper class.<br>
     *
     * @param exception I
     *            The {@link Exception} to be converted.
     * @throws IllegalArgumentException If '<code>exception</code>' is null.
     * @throws IllegalArgumentException if the '<code>exception</code>'
     *          does not inherit from the {@link com.vmware.vim.binding.vmodl.MethodFault}
     *          or {@link com.vmware.vim.binding.vmodl.RuntimeFault}.
     */
    private void setException(
            final Exception exception) throws IllegalArgumentException {

        // A null argument is rejected before getClass() is reached.
        if (exception == null) {
            throw new IllegalArgumentException(
                    "Argument 'exception' cannot be null");
        }

        Class<?> exceptionClass = exception.getClass();

        // MethodFault is tested first. The two branches differ only in the cast needed to reach
        // getFaultCause.
        if (MethodFault.class.isInstance(exception)) {
            MethodFault fault
                = (MethodFault) exception;

            Exception faultCause
                = fault.getFaultCause();

            // Only causes that are themselves MethodFault or RuntimeFault are wrapped,
            // recursively; any other cause is dropped and this.cause stays null.
            boolean isVmodlFault
                = MethodFault.class.isInstance(faultCause)
                || RuntimeFault.class.isInstance(faultCause);
            if ((null != faultCause) && (isVmodlFault)) {
                this.cause
                    = new ExceptionInfoWrapper(faultCause);
            }
        } else if (RuntimeFault.class.isInstance(exception)) {
            RuntimeFault fault
                = (RuntimeFault) exception;

            Exception faultCause
                = fault.getFaultCause();

            boolean isVmodlFault
                = MethodFault.class.isInstance(faultCause)
                || RuntimeFault.class.isInstance(faultCause);
            if ((null != faultCause) && (isVmodlFault)) {
                this.cause
                    = new ExceptionInfoWrapper(faultCause);
            }
        } else {
            // Any other exception type is rejected, so every wrapper built from an exception
            // describes a fault.
            throw new IllegalArgumentException("Parameter 'exception' must be "
                    + "a MethodFault or RuntimeFault subclass.");
        }

        this.message = exception.getMessage();
        // truncate messages longer than MAX_MESSAGE_LENGTH
        if ((this.message != null)
                && (this.message.length() > MAX_MESSAGE_LENGTH)) {
            // Example: a 2500-character message keeps its first 1997 characters and gains '...',
            // giving exactly 2000. A message of exactly 2000 characters is left whole.
            this.message = this.message.substring(0, MAX_MESSAGE_LENGTH - 3)
                    + "...";
        }
        // The binary name (a.B$C for a member class) is what getException hands to Class.forName.
        this.typeName = exceptionClass.getName();

        // Properties are read last. The top-level exclusions keep message and cause out of the
        // record sets, since they are already held in fields.
        populateProperties(exception);
    }

    /**
     * Converts properties of the given exception into a set of helper classes.
     * @param exception I
     *            The fault to be converted.
     */
    private void populateProperties(
            final Exception exception) {
        // Clearing first means the sets describe only this exception, even if they held earlier
        // records.
        this.properties.clear();
        this.faultProperties.clear();

        // The empty path marks the top level, which is what switches on the top-level exclusions
        // in the recursive overload.
        populateProperties(exception, "");
    }

    /**
     * Converts recursively properties of the given exception
     * into a set of helper classes.
     * @param dataObject I
     *            The fault to be converted.
     * @param nestedPropertyPath I
     *            Path of the parent property, empty for the top level.
     */
    private void populateProperties(
            final Object dataObject,
            final String nestedPropertyPath) {
        final String populateErrorMessage
            = "Unable to populate fault property '%s%s': %s";

        Class<?> dataObjectClass
            = dataObject.getClass();
        // getMethods() returns only public methods, inherited ones included, in no guaranteed
        // order. The pairing below therefore works whichever accessor of a pair comes first.
        Method[] methods
            = dataObjectClass.getMethods();

        // Maps a property name to its getter prefix ('get' or 'is'), or to null while only the
        // setter has been seen. A name is read once its second accessor turns up.
        Map<String, String> propertyCandidates
            = new HashMap<String, String>();

        for (Method method : methods) {
            String propertyGetterPrefix
                = null;
            String propertyCandidateName
                = null;

            // A getter must take no parameters. replaceFirst removes the leading 'get', so
            // 'getHost' gives 'Host'.
            if (method.getName().startsWith(GETTER_PREFIX)
                    && (method.getParameterTypes().length < 1)) {
                propertyGetterPrefix
                    = GETTER_PREFIX;
                propertyCandidateName
                    = method.getName().replaceFirst(GETTER_PREFIX, "");
            } else if (method.getName().startsWith(BOOLEAN_GETTER_PREFIX)
                    && (method.getParameterTypes().length < 1)) {
                propertyGetterPrefix
                    = BOOLEAN_GETTER_PREFIX;
                propertyCandidateName
                    = method.getName().replaceFirst(BOOLEAN_GETTER_PREFIX, "");
            } else if (method.getName().startsWith(SETTER_PREFIX)
                    && (method.getParameterTypes().length == 1)) {
                // A setter must take exactly one parameter; it contributes a name but no getter
                // prefix.
                propertyCandidateName
                    = method.getName().replaceFirst(SETTER_PREFIX, "");
            }

            // If the setter came first, its stored null prefix is replaced by this getter's
            // prefix, so the lookup below can find the getter.
            if ((propertyGetterPrefix != null)
                    && (propertyCandidates.containsKey(propertyCandidateName))) {
                propertyCandidates.put(propertyCandidateName,
                        propertyGetterPrefix);
            }

            // Filter: never 'Class'. At the top level (empty path) it also drops FaultCause,
            // Message, FaultMessage and StackTrace, and it drops DynamicProperty on any
            // DynamicData object.
            if (propertyCandidateName != null
                    && !propertyCandidateName.equals(CLASS_PROPERTY_NAME)
                    && (!(StringUtil.isEmptyOrNull(nestedPropertyPath))
                            || (!(propertyCandidateName
                                    .equals(FAULT_CAUSE_PROPERTY_NAME))
                                && !(propertyCandidateName
                                        .equals(MESSAGE_PROPERTY_NAME))
                                && !(propertyCandidateName
                                        .equals(FAULT_MESSAGE_PROPERTY_NAME))
                                && !(propertyCandidateName
                                        .equals(STACK_TRACE_PROPERTY_NAME))))
                    && ((!(propertyCandidateName
                                .equals(DYNAMIC_PROPERTY_NAME))
                            || !(DynamicData.class
                                    .isAssignableFrom(dataObjectClass))))) {
                // A second accessor for this name completes the pair, so the getter is invoked
                // now. Example: with setHost seen first the map holds Host->null, getHost then
                // stores Host->get, and getHost() is called.
                if (propertyCandidates.containsKey(propertyCandidateName)) {
                    Method getterMethod
                        = null;
                    Class<?> returnType
                        = null;
                    Object result
                        = null;
                    try {
                        String getterPrefix
                            = propertyCandidates.get(propertyCandidateName);
                        // A null parameter array is treated as empty by getMethod and invoke, so
                        // the no-argument getter is found and called.
                        getterMethod
                            = dataObjectClass.getMethod(getterPrefix
                                    + propertyCandidateName, null);
                        returnType
                            = getterMethod.getReturnType();
                        // invoke the 'getter' now:
                        result
                            = getterMethod.invoke(dataObject, null);
                    } catch (NoSuchMethodException e) {
                        // Reflection failures are rethrown unchecked with the failing path, so one
                        // unreadable property aborts the whole conversion.
                        throw new IllegalStateException(
                                String.format(populateErrorMessage,
                                        nestedPropertyPath,
                                        propertyCandidateName,
                                            e.getMessage()), e);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(
                                String.format(populateErrorMessage,
                                        nestedPropertyPath,
                                        propertyCandidateName,
                                            e.getMessage()), e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(
                                String.format(populateErrorMessage,
                                        nestedPropertyPath,
                                        propertyCandidateName,
                                            e.getMessage()), e);
                    }

                    // Top-level names are used bare and nested ones are joined with a dot, e.g.
                    // 'Info' under 'Vm' becomes 'Vm.Info'.
                    String propertyPath
                        = (StringUtil.isEmptyOrNull(nestedPropertyPath))
                                ? (propertyCandidateName)
                                : (nestedPropertyPath + "."
                                        + propertyCandidateName);

                    // The declared return type, not the runtime class of the value, decides the
                    // encoding; a nested data object records its runtime class as the property type.
                    populateProperty(propertyPath, returnType, result);
                } else {
                    // OK, new candidate registered.
                    propertyCandidates.put(propertyCandidateName,
                            propertyGetterPrefix);
                }
            }
        }
    }

    /**
     * Converts a value returned by {@link Method#invoke(Object, Object[])}
     * into a simple data holder.
     * @param propertyPath I
     *            Fully qualified name of the property
     * @param returnType I
     *            A class identifying the type of the property.
     * @param result I
     *            Value of the field/property to be processed.
     */
    private void populateProperty(
            final String propertyPath,
            final Class<?> returnType,
            final Object result) {
        // propertyValue stays null for types none of the branches handle. Such a property is still
        // recorded, but extractProperties later skips it.
        String propertyValue
            = null;
        Class<?> propertyType
            = returnType;
        ExceptionInfoFaultProperty faultProperty
            = null;

        if (returnType.isPrimitive()) {
            if (result != null) {
                /*
                 * Primitives arrive boxed, e.g. a 'long' result
                 * is an instance of java.lang.Long, so its toString()
                 * method is used.
                 */
                propertyValue
                    = result.toString();
            }
        } else if (returnType == String.class) {
            // Strings are kept as they are, null included.
            propertyValue
                = (String) result;
        } else if (returnType == Integer.class) {
            if (result != null) {
                propertyValue
                    = result.toString();
            }
        } else if (returnType == Date.class) {
            if (result != null) {
                Date dateValue
                    = (Date) result;
                // Dates travel as milliseconds since the epoch, which extractProperties turns back
                // into a Date.
                propertyValue
                    = String.valueOf(dateValue.getTime());
            }
        } else if (ManagedObjectReference.class.isAssignableFrom(returnType)) {
            /*
             * get the type of MO and MO value
             * sample: VirtualMachine|vm-20
             */
            if (result != null) {
                ManagedObjectReference moRef
                    = (ManagedObjectReference) result;
                // The two parts are joined with '|'; extractProperties splits at the first '|' to
                // rebuild the reference.
                propertyValue
                    = moRef.getType() + MO_VALUES_SEPARATOR + moRef.getValue();
            }
        } else if (Enum.class.isAssignableFrom(returnType)) {
            /* enums are represented as strings */
            if (result != null) {
                // name() is stored so Enum.valueOf can find the same constant on the way back.
                propertyValue
                    = ((Enum<?>) result).name();
            }
        } else if (DataObject.class.isAssignableFrom(returnType)) {
            /*
             * a nested property - VM or any other object
             */
            if (result != null) {
                /*
                 * Recursively populate the property and all its children.
                 * Note the property itself is not represented by any
                 * value.
                 */
                populateProperties(result, propertyPath);
                /*
                 * Put the indicator as we need it to propagate the status
                 * on the other side.
                 */
                propertyValue
                    = DATA_NESTED;
                // A subclass instance is rebuilt as that subclass, so its own children find their
                // setters.
                propertyType
                    = result.getClass();
            }
        } else if (returnType.isArray()) {
            // A null array is recorded with a null value and no item records.
            if (result != null) {
                int length
                    = Array.getLength(result);
                // The length is the stored value, so extractProperties can allocate an array of
                // the right size before filling it. Example: three items record '3', then
                // 'Path[0]' to 'Path[2]'.
                propertyValue
                    = Integer.toString(length);

                populateArrayProperty(result, propertyPath);
            }
        } else if (Exception.class.isAssignableFrom(returnType)) {
            // A fault record is made even when the value is null or not a
            // MethodFault/RuntimeFault. Its wrapper is then null and extractProperties skips it.
            ExceptionInfoWrapper nestedFaultEntity
                = null;

            if (result != null) {
                Exception nestedFault
                    = (Exception) result;

                boolean isVmodlFault
                    = MethodFault.class.isInstance(nestedFault)
                    || RuntimeFault.class.isInstance(nestedFault);
                if ((null != nestedFault) && (isVmodlFault)) {
                    nestedFaultEntity
                        = new ExceptionInfoWrapper(nestedFault);
                }
            }

            // The declared type name is recorded so the setter can later be looked up with that
            // exact parameter type.
            faultProperty
                = new ExceptionInfoFaultProperty(propertyPath,
                    nestedFaultEntity,
                    returnType.getName());
        }

        // Exactly one record is added per call: fault-typed properties go to faultProperties,
        // everything else to properties.
        if (faultProperty == null) {
            ExceptionInfoProperty property
                = new ExceptionInfoProperty(propertyPath,
                propertyValue,
                propertyType.getName());

            this.properties.add(property);
        } else {
            this.faultProperties.add(faultProperty);
        }
    }

    /**
     * Converts all items of the given array.
     * @param arrayObject I
     *            An array to be examined.
     * @param nestedPropertyPath I
     *            Path of the array property.
     */
    private void populateArrayProperty(final Object arrayObject,
        String nestedPropertyPath) {

        // The component type of the runtime array drives the dispatch for each item. Items of
        // primitive arrays arrive boxed from Array.get.
        int length
            = Array.getLength(arrayObject);
        Class<?> componentType = arrayObject.getClass().getComponentType();
        for (int i = 0; i < length; i++) {
            // Item paths append the index to the array's path, e.g. 'Disks[0]', which setProperty
            // later parses with ARRAY_INDEX_PATTERN.
            populateProperty(nestedPropertyPath + "[" + i + "]",
                    componentType, Array.get(arrayObject, i));
        }
    }

    /**
     * Builds the {@link Exception} described by this helper class.<br>
     *
     * @return A new exception instance with its message, cause and
     *         properties set.
     */
    public Exception getException() {
        final String basicErrorMessagePrefix
            = "Unable to build Exception";

        // An empty or null typeName is only possible through the part constructor.
        if ((this.typeName == null) || (this.typeName.equals(""))) {
            throw new IllegalStateException(basicErrorMessagePrefix
                    + ": typeName not set.");
        }

        String detailedErrorMessagePrefix
            = basicErrorMessagePrefix + " of type '"
                + this.typeName + "' from ExceptionInfo: '";

        Exception exception
            = null;

        try {
            // The class must be loadable by this name and have an accessible no-argument
            // constructor; otherwise the checked exception is rethrown as IllegalStateException.
            Class<?> exceptionClass
                = Class.forName(this.typeName);

            exception
                = (Exception) (exceptionClass.newInstance());

            // Message and cause are set through the fault's setters because they were excluded
            // from the records. The cause is rebuilt recursively by its own wrapper.
            if (exception instanceof MethodFault) {
                MethodFault fault
                    = (MethodFault) exception;
                fault.setMessage(this.message);
                if (this.cause != null) {
                    Exception faultCause
                        = this.cause.getException();
                    fault.setFaultCause(faultCause);
                }
            } else if (exception instanceof RuntimeFault) {
                RuntimeFault fault
                    = (RuntimeFault) exception;
                fault.setMessage(this.message);
                if (this.cause != null) {
                    Exception faultCause
                        = this.cause.getException();
                    fault.setFaultCause(faultCause);
                }
            }
            // Properties are applied last, onto the instance that already carries message and
            // cause.
            extractProperties(exception);

        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(detailedErrorMessagePrefix
                    + e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(detailedErrorMessagePrefix
                    + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(detailedErrorMessagePrefix
                    + e.getMessage(), e);
        }

        return exception;
    }

    /**
     * Extracts properties and field values
     * of this helper class into the given {@link Exception}
     * instance of which must be created before this method is called.
     *
     * @param exception I
     *            Instance of the {@link Exception} the properties of which
     *              to be initialized.
     */
    private void extractProperties(
        final Exception exception) {
        /*
         * Sort the properties by name so that a parent property
         * is always set before its nested properties.
         */
        List<ExceptionInfoBaseProperty> sortedProperties
            = new ArrayList<ExceptionInfoBaseProperty>(
                    this.properties.size() + this.faultProperties.size());

        // Both kinds go into one list so fault-typed properties are also ordered after their
        // parents.
        sortedProperties.addAll(this.properties);
        sortedProperties.addAll(this.faultProperties);
        // String order puts every prefix before its extensions: 'Vm' before 'Vm.Name' and 'Disks'
        // before 'Disks[0]'. Order among siblings does not matter, so 'Disks[10]' preceding
        // 'Disks[2]' does no harm.
        Collections.sort(sortedProperties,
            new Comparator<ExceptionInfoBaseProperty>() {
                public int compare(
                        final ExceptionInfoBaseProperty a,
                        final ExceptionInfoBaseProperty b) {
                    return a.getName().compareTo(b.getName());
                }
            });

        // Holds each restored value by path, so setProperty can find the parent object or array
        // that a nested path refers to.
        Map<String, Object> nestedPropertyMap
            = new HashMap<String, Object>(this.properties.size()
                    + this.faultProperties.size());
        for (ExceptionInfoBaseProperty property : sortedProperties) {
            /*
             * Raw value of the property, either as string or as fault.
             */
            String propertyValue
                = null;
            Exception faultPropertyValue
                = null;

            if (property instanceof ExceptionInfoProperty) {
                propertyValue
                    = ((ExceptionInfoProperty) property).getValue();
            } else if (property instanceof ExceptionInfoFaultProperty) {
                ExceptionInfoFaultProperty faultPropertyEntity
                    = (ExceptionInfoFaultProperty) property;

                // A nested wrapper is rebuilt into its own exception by a recursive getException
                // call.
                ExceptionInfoWrapper nestedFaultEntity
                    = faultPropertyEntity.getValue();

                if (nestedFaultEntity == null) {
                    faultPropertyValue
                        = null;
                } else {
                    faultPropertyValue
                        = nestedFaultEntity.getException();
                }
            } else {
                throw new IllegalStateException("Unsupported property entity "
                        + "type '"
                        + property.getClass().getCanonicalName()
                        + "'.");
            }

            // Null values are never set. A child record only exists when its parent had a value,
            // so skipping never leaves a child without its parent.
            if ((propertyValue == null) && (faultPropertyValue == null)) {
                /*
                 * Skip the property.
                 */
                continue;
            }

            final String extractErrorMessage
                = "Unable to extract fault property '"
                    + property.getName()
                    + "' of type '"
                    + property.getType()
                    + "': ";

            try {
                // ClassUtils.forName resolves the names Class.getName produces, including
                // primitive names such as 'int' that Class.forName rejects; null selects the
                // default class loader.
                Class<?> propertyType
                    = ClassUtils.forName(property.getType(), null);

                Object returnValueObj
                    = null;

                // Primitive strings are parsed back with the wrapper valueOf methods. A malformed
                // number throws NumberFormatException, an IllegalArgumentException, which the
                // handler below rewraps.
                if (propertyType.isPrimitive()) {
                    if (propertyType.equals(byte.class)) {
                        returnValueObj
                            = Byte.valueOf(propertyValue);
                    } else if (propertyType.equals(short.class)) {
                        returnValueObj
                            = Short.valueOf(propertyValue);
                    } else if (propertyType.equals(int.class)) {
                        returnValueObj
                            = Integer.valueOf(propertyValue);
                    } else if (propertyType.equals(long.class)) {
                        returnValueObj
                            = Long.valueOf(propertyValue);
                    } else if (propertyType.equals(float.class)) {
                        returnValueObj
                            = Float.valueOf(propertyValue);
                    } else if (propertyType.equals(double.class)) {
                        returnValueObj
                            = Double.valueOf(propertyValue);
                    } else if (propertyType.equals(boolean.class)) {
                        returnValueObj
                            = Boolean.valueOf(propertyValue);
                    } else if (propertyType.equals(char.class)) {
                        // Only the first character is used, matching the one-character string a
                        // boxed Character produced.
                        returnValueObj
                            = propertyValue.charAt(0);
                    } else {
                        throw new IllegalStateException(extractErrorMessage
                                + "Unknown primitive type '"
                                + propertyType.getCanonicalName()
                                + "'.");
                    }
                } else if (propertyType.equals(String.class)) {
                    returnValueObj
                        = propertyValue;
                } else if (propertyType.equals(Integer.class)) {
                    if (propertyValue != null) {
                        returnValueObj
                            = Integer.valueOf(propertyValue);
                    }
                } else if (propertyType.equals(Date.class)) {
                    if (propertyValue != null) {
                        // This inverts the getTime() encoding used in populateProperty.
                        long dateValue
                            = Long.valueOf(propertyValue);
                        returnValueObj
                            = new Date(dateValue);
                    }
                } else if (ManagedObjectReference
                        .class
                        .isAssignableFrom(propertyType)) {
                    if (propertyValue != null) {
                        // extract MO type and value
                        // sample: VirtualMachine|vm-20

                        int moSeparatorIndex
                            = propertyValue.indexOf(MO_VALUES_SEPARATOR);

                        String errorMessage
                            = null;

                        // Example: 'VirtualMachine|vm-20' has the separator at index 14 and splits
                        // into 'VirtualMachine' and 'vm-20'. '|vm-20' fails with index 0, and
                        // 'VirtualMachine|' fails because 15 - 14 - 1 = 0 characters follow it.
                        if (moSeparatorIndex == -1) {
                            errorMessage
                                = "Wrong ManagedObjectReference format: "
                                + "no MO value separator.";
                        } else if (moSeparatorIndex == 0) {
                            errorMessage
                                = "Wrong ManagedObjectReference format: "
                                + "no MO type.";
                        } else if (propertyValue.length()
                                - moSeparatorIndex
                                - MO_VALUES_SEPARATOR.length() == 0) {
                            errorMessage
                                = "Wrong ManagedObjectReference format: "
                                + "no MO value.";
                        }

                        if (errorMessage != null) {
                            throw new IllegalStateException(extractErrorMessage
                                    + errorMessage);
                        }

                        String moType
                            = propertyValue.substring(0, moSeparatorIndex);
                        String moValue = propertyValue.substring(moSeparatorIndex
                                + MO_VALUES_SEPARATOR.length(),
                                propertyValue.length());

                        // The rebuilt value is a MoRef made from type and value; the setter is
                        // still looked up by the recorded declared type.
                        returnValueObj
                            = new MoRef(moType, moValue);
                    }
                } else if (Enum.class.isAssignableFrom(propertyType)) {
                    if (propertyValue != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name the enum lacks,
                        // which the handler below rewraps.
                        @SuppressWarnings("unchecked")
                        Enum<?> result
                            = Enum.valueOf((Class<Enum>) propertyType,
                                propertyValue);
                        returnValueObj
                            = result;
                    }
                } else if (DataObject.class.isAssignableFrom(propertyType)) {
                    // Only the 'nested' marker is accepted. An empty instance is created here, and
                    // its children, which sort after it, are then set on it through
                    // nestedPropertyMap.
                    if (DATA_NESTED.equals(propertyValue)) {
                        /* create a new empty instance */
                        returnValueObj
                            = propertyType.newInstance();
                    } else if (propertyValue != null) {

                        throw new IllegalStateException(extractErrorMessage
                                + "Wrong DataObject format '"
                                + propertyValue
                                + "', only '"
                                + DATA_NESTED
                                + "' is supported.");
                    }
                } else if (propertyType.isArray()) {
                    // Only the length is restored here; the items follow as separate 'Path[i]'
                    // records.
                    if (propertyValue != null) {
                        int length
                            = Integer.parseInt(propertyValue);
                        returnValueObj
                            = Array.newInstance(propertyType
                                .getComponentType(),
                                length);
                    }
                } else if (Exception.class.isAssignableFrom(propertyType)) {
                    // The value is the exception already rebuilt from the nested wrapper above.
                    if (faultPropertyValue != null) {
                        returnValueObj
                            = faultPropertyValue;
                    }
                } else {
                    // Any other recorded type with a non-null value aborts the rebuild.
                    throw new IllegalStateException(extractErrorMessage
                            + "Unsupported property type '"
                            + propertyType.getCanonicalName()
                            + "'.");
                }

                // The value is set before it is stored. The stored object is the same instance, so
                // children set on it later also change what the parent holds.
                setProperty(exception, property.getName(),
                        propertyType, returnValueObj,
                        nestedPropertyMap);
                // store properties for later use
                nestedPropertyMap.put(property.getName(), returnValueObj);
            } catch (ClassNotFoundException e) {
                // Every reflection and parsing failure becomes IllegalStateException carrying the
                // property name and type.
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            } catch (SecurityException e) {
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            } catch (InstantiationException e) {
                throw new IllegalStateException(extractErrorMessage
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the property at 'propertyPath' to 'value'
     * using the Java beans 'setXXX' method, or sets
     * an array item if the path denotes one.<br>
     *
     * @param mainObject I
     *            The top level object to set the property on.
     * @param propertyPath I
     *            The path of the property to be set.
     * @param propertyType I
     *            The type of the value, which the setter's parameter type
     *            must accept.
     * @param value I
     *            The {@link java.lang.Object} representing the
     *             value to be set.
     * @param nestedPropertyMap  I
     *            Map of properties already set.
     *              Keys are property paths, values are values of the property.
     * @throws SecurityException
     *             If the setter cannot be accessed.
     * @throws NoSuchMethodException
     *             If a possible setter is not found.
     * @throws IllegalArgumentException
     *             If the parameters of the setter doesn't match the
     *             '<code>value</code>'
     * @throws IllegalAccessException
     *             If the accessibility cannot be promoted.
     * @throws InvocationTargetException
     *             If an exception is thrown during the method invocation.
     */
    private void setProperty(
            final Object mainObject,
            final String propertyPath,
            final Class<?> propertyType,
            final Object value,
            final Map<String, Object> nestedPropertyMap)
        throws SecurityException, NoSuchMethodException,
               IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {

        String propertyName
            = propertyPath;

        // Example: 'Vm.Disks[3]' matches with group 1 'Vm.Disks' and group 2 '3', so the value
        // goes into slot 3 of the array stored under 'Vm.Disks'.
        if (propertyName.endsWith("]")) {
            // this is an array property
            // get array name and position of property
            Matcher matcher = ARRAY_INDEX_PATTERN.matcher(propertyName);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Bad array item format.");
            } else {
                // array in nested properties must always be initialized
                String arrayPath
                    = matcher.group(1);
                int index
                    = Integer.parseInt(matcher.group(2));
                Object array
                    = nestedPropertyMap.get(arrayPath);
                // The array was created from the recorded length, so indexes from populateProperty
                // fall in range. Array.set unboxes values for primitive arrays.
                Array.set(array, index, value);
            }
        } else {
            // Only the last dot separates parent from name: 'Vm.Config.Name' gives parent path
            // 'Vm.Config' and the setter 'setName'.
            int lastDotIndex
                = propertyName.lastIndexOf('.');

            Object parent;

            if (lastDotIndex != -1) {
                String parentPropertyPath
                    = propertyName.substring(0, lastDotIndex);
                propertyName
                    = propertyName.substring(lastDotIndex + 1);
                // The parent is already in the map, since sorting places its path before this one.
                parent
                    = nestedPropertyMap.get(parentPropertyPath);
            } else {
                parent
                    = mainObject;
            }

            // The recorded type is the getter's return type, or a subclass of it for a nested data
            // object, so a setter whose parameter type accepts it is looked up.
            Method setterMethod
                = MethodUtils.getMatchingAccessibleMethod(parent.getClass(),
                    SETTER_PREFIX + propertyName, new Class<?>[] { propertyType });

            setterMethod
                .invoke(parent, value);
        }
    }
}
