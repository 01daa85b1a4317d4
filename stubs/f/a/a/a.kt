// Stand-in for the event type of a third-party event bus, reached under its build's short name (f.a.a.a).
package f.a.a

open class a
