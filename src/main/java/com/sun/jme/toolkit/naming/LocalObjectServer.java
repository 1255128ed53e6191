/*
 * Implements a JNDI Context as one flat map in memory. Each String name is used whole as a key. A
 * Name is first turned into a key with toString, so there are no subcontexts, links or parsing
 * into parts. Every Name method delegates to its String form, so a subclass that overrides the
 * String bind, rebind or unbind also changes the Name variants and rename. The environment table
 * is kept apart and has no effect on lookups.
 */
package com.sun.jme.toolkit.naming;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * The naming context of one process: a flat map of object names (dots are plain characters) to
 * the objects the container created.
 */
public class LocalObjectServer implements Context {

    /**
     * ConcurrentHashMap rejects null names and null objects with a NullPointerException, and the
     * listings iterate a weakly consistent view of it.
     */
    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
    private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

    public Object lookup(String name) throws NamingException {
        Object object = objects.get(name);
        // The map cannot hold null, so a null result always means the name is not bound.
        if (object == null) {
            throw new NameNotFoundException(name);
        }
        return object;
    }

    public void bind(String name, Object object) throws NamingException {
        // bind refuses a name that is already bound; rebind replaces the old object instead.
        if (objects.containsKey(name)) {
            throw new NameAlreadyBoundException(name);
        }
        objects.put(name, object);
    }

    public void rebind(String name, Object object) {
        objects.put(name, object);
    }

    public void unbind(String name) {
        // Unbinding a name that is not bound is ignored.
        objects.remove(name);
    }

    public void rename(String oldName, String newName) throws NamingException {
        // The lookup runs first, so a missing old name throws NameNotFoundException before
        // anything changes; a taken new name, including the old name itself, throws
        // NameAlreadyBoundException and leaves the old binding in place.
        bind(newName, lookup(oldName));
        unbind(oldName);
    }

    /**
     * The name argument is ignored and every binding is listed; going through a Hashtable means
     * the enumeration follows that table's order, not the order of binding.
     */
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        Hashtable<String, NameClassPair> pairs = new Hashtable<String, NameClassPair>();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            pairs.put(entry.getKey(), new NameClassPair(entry.getKey(), entry.getValue().getClass().getName()));
        }
        return new Enumerator<NameClassPair>(pairs.values().iterator());
    }

    /**
     * As with list, the name argument is ignored and the order is the Hashtable's.
     */
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        Hashtable<String, Binding> bindings = new Hashtable<String, Binding>();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            bindings.put(entry.getKey(), new Binding(entry.getKey(), entry.getValue()));
        }
        return new Enumerator<Binding>(bindings.values().iterator());
    }

    public Object lookup(Name name) throws NamingException {
        // The Name's string form is the key, so a CompositeName of "a" and "b" is the single key
        // "a/b".
        return lookup(name.toString());
    }

    public void bind(Name name, Object object) throws NamingException {
        bind(name.toString(), object);
    }

    public void rebind(Name name, Object object) {
        rebind(name.toString(), object);
    }

    public void unbind(Name name) {
        unbind(name.toString());
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(name.toString());
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Object lookupLink(Name name) throws NamingException {
        // There are no links, so this is a plain lookup.
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) {
        return getNameParser(name.toString());
    }

    public NameParser getNameParser(String name) {
        // Every parser returned, whatever the name, parses into a CompositeName.
        return new NameParser() {
            public Name parse(String text) throws NamingException {
                return new CompositeName(text);
            }
        };
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned so the caller's Name is not changed by addAll; prefix "a" with name
        // "b" gives a/b.
        return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) {
        // An empty prefix returns the name unchanged; otherwise "x" and "y" as prefix and name
        // give "x/y".
        return prefix.length() == 0 ? name : prefix + "/" + name;
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) {
        return environment.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() {
        // Returns a shallow copy, so changing the returned table leaves this context's environment
        // as it is.
        return (Hashtable<?, ?>) environment.clone();
    }

    public void close() {
    }

    public String getNameInNamespace() {
        return "";
    }

    /**
     * Serves one iterator through both the NamingEnumeration and Enumeration methods; close holds
     * no resource and does nothing.
     */
    private static class Enumerator<T> implements NamingEnumeration<T> {
        private final Iterator<T> iterator;

        Enumerator(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        public T next() {
            return iterator.next();
        }

        public boolean hasMore() {
            return iterator.hasNext();
        }

        public void close() {
        }

        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        public T nextElement() {
            return iterator.next();
        }
    }
}
