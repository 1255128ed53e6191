/*
 * Computes and walks a dependency order over named object configurations. calculateOrder resets
 * every name to state 0, mirrors each configuration's dependency and dependent lists into each
 * other while checking names against the configuration map and the naming context, then visits the
 * objects with a callback that appends each name to order. visitObjects sweeps the map repeatedly,
 * invoking a callback on each name whose configured dependencies already hold the target state,
 * and the shared states map carries that progress between sweeps.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ObjectGraphProcessor {
    private static final Logger LOGGER =
            Logger.getLogger(ObjectGraphProcessor.class);

    protected Context namingContext;

    /**
     * Keyed by object name; names that are referenced but not in this map are taken as external
     * objects that must already be bound in the naming context.
     */
    Map<String, ObjectConfiguration> objectConfigurations;
    /**
     * Rebuilt from empty by each calculateOrder call; each name comes after all of its configured
     * dependencies.
     */
    transient List<String> order;

    final static int STATE_INITIALIZED = 1;
    final static int STATE_CREATED = 2;
    final static int STATE_STARTED = 3;
    /**
     * Every name starts at 0, which equals none of the constants, so a first visit at any state
     * can process it.
     */
    transient Map<String, Integer> states;

    /**
     * Held for a whole traversal so that visitObjects calls on one instance can't interleave their
     * updates to states.
     */
    private final Object traversalLock = new Object();

    public void setNamingContext( Context namingContext ) {
        this.namingContext = namingContext;
    }

    /**
     * The configuration map and the naming context must both be set before this runs.
     */
    void calculateOrder() throws Exception {
        order = new ArrayList<String>();
        states = new HashMap<String, Integer>();
        for( String key : objectConfigurations.keySet() ) {
            states.put( key, 0 );
        }
        // Runs before the traversal because a dependency declared only in the other object's
        // dependents list would otherwise be missing from this object's dependencies.
        consolidateDependencies();

        LOGGER.info( "Calculating order..." );
        visitObjects( new SortOrderLogger(), STATE_INITIALIZED, true );
        LOGGER.info( "Calculated order" );

        if( LOGGER.isTraceEnabled() ) {
            LOGGER.trace( "Order: " + order );
        }
    }

    void consolidateDependencies() {
        LOGGER.info( "Consolidating dependencies..." );
        // consolidaing dependencies and dependents into both lists
        for( String name : objectConfigurations.keySet() ) {
            LOGGER.debug( "Consolidating dependencies for " + name );
            ObjectConfiguration conf = objectConfigurations.get( name );
            duplicateDependentsAsDependencies( name, conf );
            duplicateDependenciesAsDependents( name, conf );
        }
        LOGGER.info( "Consolidated dependencies..." );
    }

    /**
     * A configured dependency gains name as a dependent, but one already bound in the naming
     * context is rejected; an unconfigured dependency must already be bound there, or it is
     * rejected too.
     */
    void duplicateDependenciesAsDependents( String name, ObjectConfiguration conf ) {
        List<String> dependencies = conf.getDependencies();
        if( dependencies != null ) {
            for( String dependency : dependencies ) {
                ObjectConfiguration dependencyConfiguration = objectConfigurations.get( dependency );
                Object dependencyObject = safeLookup( dependency );
                if( dependencyConfiguration != null ) {
                    if( dependencyObject == null ) {
                        if( LOGGER.isTraceEnabled() ) {
                            LOGGER.trace( "Adding dependent to " + dependency + ": " +
                                          "[" + name + " depends on " + dependency + "]" );
                        }
                        dependencyConfiguration.addDependent( name );
                    } else {
                        throw new IllegalArgumentException( "An object " + dependency +
                                                            " is already initialized!" );
                    }
                } else {
                    if( dependencyObject == null ) {
                        throw new IllegalArgumentException( "Cannot find dependency object: " +
                                                            dependency );
                    }
                }
            }
        }
    }

    /**
     * Each dependent must be configured, because unlike dependencies it is never looked up in the
     * naming context; it gains name as a dependency.
     */
    void duplicateDependentsAsDependencies( String name, ObjectConfiguration conf ) {
        List<String> dependents = conf.getDependents();
        if( dependents != null ) {
            for( String dependent : dependents ) {
                ObjectConfiguration dependentConfiguration = objectConfigurations.get( dependent );
                if( dependentConfiguration != null ) {
                    if( LOGGER.isTraceEnabled() ) {
                        LOGGER.trace( "Adding dependent to " + name + ": " +
                                      "[" + dependent + " depends on " + name + "]" );
                    }
                    dependentConfiguration.addDependency( name );
                } else {
                    throw new IllegalStateException( "Invalid configuration: " +
                                                     "object " + dependent + " was not found!" );
                }
            }
        }
    }

    /**
     * A NamingException is read as not bound and gives null; namingContext is dereferenced, so it
     * must be set first.
     */
    private Object safeLookup( String name ) {
        try {
            return namingContext.lookup( name );
        } catch( NamingException e ) {
            // Ignore exception - just assume object is not initialized
            return null;
        }
    }

    /**
     * With useDependencies false each name waits for its dependents instead, giving the reverse
     * order; names already at newState are skipped.
     */
    void visitObjects( Callable c, int newState, boolean useDependencies )
            throws Exception {
        synchronized( traversalLock ) {
            try {
                // Sweeps until one invokes nothing, and states change at once, so a name can
                // unblock later names in the same sweep. With A depending on B and A met first,
                // sweep one handles B, sweep two handles A, and sweep three ends the loop; names
                // in a cycle are never invoked.
                while( true ) {
                    int invocationCount = 0;
                    for( String name : objectConfigurations.keySet() ) {
                        LOGGER.trace( "Processing " + name );
                        ObjectConfiguration conf = objectConfigurations.get( name );
                        List<String> dependencies = useDependencies ? conf.getDependencies() :
                                                    conf.getDependents();
                        int state = states.get( name );
                        if( state != newState ) {
                            boolean processObject = allObjectsHaveState( dependencies, newState );
                            if( processObject ) {
                                c.invoke( name );
                                // Set only after invoke returns, so a name whose callback throws
                                // keeps its old state while names already handled keep the new
                                // one.
                                states.put( name, newState );
                                invocationCount++;
                            } else {
                                LOGGER.trace( "Will process " + name + " later, waiting for dependencies" );
                            }
                        } else {
                            LOGGER.trace( "Skipping " + name + ", already processed" );
                        }
                    }

                    if( invocationCount == 0 ) {
                        // Nothing was changed
                        break;
                    }
                }
            } catch( Exception e ) {
                // Any exception ends the traversal here. It is logged and passed on to the
                // caller.
                LOGGER.error( e, e );
                throw e;
            }
        }
    }

    /**
     * Null or empty lists pass, and names with no configuration are skipped because they have no
     * entry in states to wait on.
     */
    boolean allObjectsHaveState( List<String> names, int state ) {
        if( names == null || names.size() == 0 ) {
            LOGGER.trace( "No dependencies" );
            return true;
        }
        LOGGER.trace( "Checking dependencies:" );
        LOGGER.trace( names );

        for( String name : names ) {
            Object o = objectConfigurations.get( name );
            if( o != null ) {
                if( states.get( name ) != state ) {
                    return false;
                }
            }
        }
        // all dependencies are OK
        return true;
    }

    interface Callable {
        void invoke( String objectName ) throws Exception;
    }


    /**
     * Declared as an inner class so it can append to the enclosing processor's order list.
     */
    class SortOrderLogger implements Callable {
        public void invoke( String name ) throws Exception {
            order.add( name );
        }
    }
}
