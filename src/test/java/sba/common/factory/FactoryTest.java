/*
 * Tests BaseFactory and FactoryUtil with a root interface Root, a sub-interface Foo and two
 * implementors of Foo: FooImpl, which has public constructors, and OtherFoo, whose constructor is
 * private and which is built through its static getInstance. Factory either registers OtherFoo for
 * Foo or falls back to the composed default name ending in "Impl". The remaining tests check
 * class-name composition, constructor choice by init arguments, and the error for each bad
 * request.
 */
package sba.common.factory;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class FactoryTest {
  public interface Root {
  }

  public interface Foo extends Root {
  }

  public static class FooImpl implements Foo {
    final String m_init;

    public FooImpl() {
      this(null);
    }

    public FooImpl(String init) {
      m_init = init;
    }
  }

  public static class OtherFoo implements Foo {
    private OtherFoo() {
    }

    public static Foo getInstance() {
      return new OtherFoo();
    }
  }

  /**
   * With register true, Foo maps to OtherFoo; otherwise the default implementor is the interface's
   * name with "Impl" appended, which is FooImpl.
   */
  static class Factory extends BaseFactory {
    Factory(boolean register) {
      super(Root.class);
      if (register)
        registerImplementorClasses(Collections.singletonMap(Foo.class.getName(), OtherFoo.class.getName()));
    }

    protected String getDefaultImplementorClass(Class rootInterfaceClass) {
      return FactoryUtil.composeClassName(rootInterfaceClass, null, "Impl");
    }
  }

  @Test
  public void baseFactoryGivesRegisteredElseDefaultImplementor() throws Exception {
    Factory factory = new Factory(true);
    assertTrue(factory.baseGetInstance(Foo.class) instanceof OtherFoo);
    // A second call still gives an OtherFoo, even though its only constructor is private.
    assertTrue(factory.baseGetInstance(Foo.class) instanceof OtherFoo);
    assertTrue(new Factory(false).baseGetInstance(Foo.class) instanceof FooImpl);
  }

  @Test
  public void getInstanceAndComposeClassName() throws Exception {
    // The single String argument selects FooImpl's String constructor, so m_init is "x".
    assertEquals("x", ((FooImpl) FactoryUtil.getInstance(Root.class, Foo.class, FooImpl.class.getName(),
        new Object[] {"x"})).m_init);
    String foo = Foo.class.getName();
    // The package part is inserted before the simple name, a nested class keeps its "$", and int,
    // which has no package, gives "impl.intImpl".
    assertEquals("sba.common.factory.impl.FactoryTest$FooImpl", FactoryUtil.composeClassName(Foo.class, "impl", "Impl"));
    assertEquals("sba.common.factory.impl.FactoryTest$Foo", FactoryUtil.composeClassName(Foo.class, "impl", null));
    assertEquals(foo, FactoryUtil.composeClassName(Foo.class, null, null));
    assertEquals("impl.intImpl", FactoryUtil.composeClassName(int.class, "impl", "Impl"));
  }

  @Test
  public void getInstanceErrors() {
    String fooImpl = FooImpl.class.getName();
    // The cases here are: a class passed as the interface, an interface outside Root, an
    // implementor that is not a Foo, init arguments no constructor accepts, and a missing class
    // whose cause is ClassNotFoundException.
    assertEquals(fooImpl + " is not an interface", error(FooImpl.class, fooImpl, null).getMessage());
    assertEquals("java.lang.Runnable is not a subtype of " + Root.class.getName(),
        error(Runnable.class, fooImpl, null).getMessage());
    assertEquals("java.lang.String is not a subtype of " + Foo.class.getName(),
        error(Foo.class, "java.lang.String", null).getMessage());
    Exception noInit = error(Foo.class, fooImpl, new Object[] {1});
    assertTrue(noInit instanceof FactoryException);
    assertTrue(noInit.getMessage().startsWith(fooImpl + " has no 'public constructor' nor"));
    assertTrue(error(Foo.class, "a.Missing", null).getCause() instanceof ClassNotFoundException);
  }

  /**
   * Returns the exception that getInstance throws, and fails the test with AssertionError if it
   * throws none.
   */
  private static Exception error(Class interfaceClass, String implClassName, Object[] initArgs) {
    try {
      FactoryUtil.getInstance(Root.class, interfaceClass, implClassName, initArgs);
    } catch (Exception e) {
      return e;
    }
    throw new AssertionError("no error");
  }
}
