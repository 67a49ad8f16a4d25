/*
 * Stand-in for the class whose array b.a.a.p.a_2 returns. Nothing calls a_2 or b_2, so an empty
 * class lets them compile.
 */
package b.a.a;

public class l {
}
