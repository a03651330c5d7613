import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class IFTagTest
{
	static boolean is(String sVal, String sOp, String sCompareTo) throws Exception
	{
		return new IFTag("<IF name=x>").Expression(sVal, sOp, sCompareTo);
	}

	// Record 1: $1=Abc $2=12 $881=Abc; record 2: $1=xyz $2=3 $881=xyz
	static UnikumReply reply()
	{
		UnikumReply reply = new UnikumReply("id", "2\u0001wts.SECTION=S\u0001wts.RECORD=1\u0001$1=Abc\u0001$2=12\u0001$881=Abc"
			+ "\u0001wts.RECORD=2\u0001$1=xyz\u0001$2=3\u0001$881=xyz\u0001wts.SECTIONEND=S", false);
		reply.parsePacket();
		reply.find_SectionInit("S");
		return reply;
	}

	static HttpSession session(final String sName, final String sValue)
	{
		return (HttpSession) Proxy.newProxyInstance(IFTagTest.class.getClassLoader(), new Class[] { HttpSession.class },
			(proxy, method, args) -> method.getName().equals("getAttribute") && args[0].equals(sName) ? sValue : null);
	}

	static boolean shown(String sTag, int iRecord) throws Exception
	{
		return new IFTag(sTag, reply(), iRecord, 2, true, session("user", "Eva")).UseSection();
	}

	@Test
	public void textOperatorsIgnoreCase() throws Exception
	{
		assertTrue(is("Abc", "equal", "aBC"));
		assertTrue(is("Abc", "misspelled", "abc"));
		assertFalse(is("Abc", "NOT_EQUAL", "abc"));
		assertTrue(is("Abcdef", "startswith", "ABC"));
		assertTrue(is("Abcdef", "endswith", "DEF"));
		assertFalse(is("Abcdef", "endswith", "abc"));
		assertTrue(is("Abcdef", "contains", "CD"));
		assertTrue(is("", "empty", ""));
		assertFalse(is(" ", "empty", ""));
		assertTrue(is(" ", "not_empty", ""));
	}

	@Test
	public void orderComparesIntegersFloatsOrText() throws Exception
	{
		assertTrue(is("9", "less", "10"));				// integers
		assertFalse(is("9", "greater", "10"));
		assertTrue(is("10.5", "greater", "9.5"));		// floats
		assertTrue(is("9.5", "less", "10"));			// a float against an integer
		assertTrue(is("2.50", "less_or_equal", "2.5"));
		assertTrue(is("00", "greater", "0"));			// text against "0"
		assertTrue(is("a", "greater_or_equal", ""));	// and against ""
		assertTrue(is("9a", "greater", "10"));			// text when a value does not parse
		assertFalse(is("3000000000", "greater", "5"));
	}

	@Test
	public void evenOddAndEvenDivReadIntegers() throws Exception
	{
		assertTrue(is("4", "even", ""));
		assertTrue(is("abc", "even", ""));
		assertTrue(is("-3", "odd", ""));
		assertFalse(is("abc", "odd", ""));
		assertTrue(is("12", "even_div", "4"));
		assertFalse(is("12", "even_div", "5"));
		assertFalse(is("x", "even_div", "2"));
	}

	@Test
	public void wildcardAndContainsPlus() throws Exception
	{
		assertTrue(is("ABBC", "wildcard", "a*c"));
		assertTrue(is("abc", "wildcard", "a?c"));
		assertFalse(is("ac", "wildcard", "a?c"));
		assertTrue(is("abc", "wildcard", "abc**"));
		assertFalse(is("abcd", "wildcard", "a*c"));

		assertTrue(is("Red green car", "contains_plus", "+red -blue green"));
		assertFalse(is("red car", "contains_plus", "+red -blue green"));
		assertFalse(is("red green blue", "contains_plus", "+red -blue green"));
		assertFalse(is("green car", "contains_plus", "+red green"));
		assertTrue(is("a green car", "contains_plus", "yellow \"green car\""));
		assertFalse(is("a car green", "contains_plus", "\"green car\""));
		assertFalse(is("car", "contains_plus", "-\"\""));
		assertTrue(is("car", "contains_plus", "-bus"));
	}

	@Test
	public void field881KeepsCase() throws Exception
	{
		assertFalse(shown("<IF name=$881 op=equal value=abc>", 1));
		assertTrue(shown("<IF name=$881 op=equal value=Abc>", 1));
		assertFalse(shown("<IF name=$881 op=wildcard value=a*>", 1));
		assertTrue(shown("<IF name=$1 op=equal value=abc>", 1));
	}

	@Test
	public void namesAndOrAndTermsReadTheRecord() throws Exception
	{
		assertTrue(shown("<IF name=$1 op=equal value=x || name=$2 op=equal value=12>", 1));
		assertFalse(shown("<IF name=$1 op=equal value=x || name=$2 op=equal value=12>", 2));
		assertTrue(shown("<IF name=$1 op=equal value=abc && name=$2 op=greater value=10>", 1));
		assertFalse(shown("<IF name=$1 op=equal value=abc && name=$2 op=greater value=20>", 1));
		assertTrue(shown("<IF name=index op=equal value=2>", 2));
		assertTrue(shown("<IF name=count op=equal value=2>", 1));
		assertTrue(shown("<IF name=sess.user op=equal value=eva>", 1));
		assertFalse(shown("<IF name=sess.user op=equal value=bo || name=sess.none op=equal value=x>", 1));
	}

	@Test
	public void elifAndElseFollowTheFirstTrueBranch() throws Exception
	{
		IFTag tag = new IFTag("<IF name=$2 op=equal value=12>", reply(), 1, 2, true, null);
		tag.ELIFTag("<ELIF name=$1 op=equal value=abc>", reply(), 1, 2, null);
		assertFalse(tag.UseSection());
		tag.ELSETag();
		assertFalse(tag.UseSection());

		tag = new IFTag("<IF name=$2 op=equal value=1>", reply(), 1, 2, true, null);
		assertTrue(tag.SkipSection());
		tag.ELIFTag("<ELIF name=$1 op=equal value=x>", reply(), 1, 2, null);
		assertFalse(tag.UseSection());
		tag.ELIFTag("<ELIF name=$1 op=equal value=abc>", reply(), 1, 2, null);
		assertTrue(tag.UseSection());
		tag.ELSETag();
		assertFalse(tag.UseSection());

		tag = new IFTag("<IF name=$2 op=equal value=1>", reply(), 1, 2, true, null);
		tag.ELSETag();
		assertTrue(tag.UseSection());

		tag = new IFTag("<IF name=$2 op=equal value=12>", reply(), 1, 2, false, null);
		assertFalse(tag.UseSection());
		tag.ELIFTag("<ELIF name=$1 op=equal value=abc>", reply(), 1, 2, null);
		assertFalse(tag.UseSection());
		tag.ELSETag();
		assertFalse(tag.UseSection());
	}

	@Test
	public void scanModeKeepsPlainTagsAndEvaluatesSpTagsAgainstTheQuery() throws Exception
	{
		UnikumData query = new UnikumData();
		query.setInit(0);
		query.addPar("$1", "abc");

		IFTag tag = new IFTag("<IF name=$1 op=equal value=zzz>", query, true, null);
		assertTrue(tag.UseSection());
		tag.ELSETag();
		assertTrue(tag.UseSection());

		tag = new IFTag("<IF name=$1 op=equal_s&p value=zzz>", query, true, null);
		assertFalse(tag.UseSection());
		tag.ELIFTag("<ELIF name=$1 op=startswith_s&p value=AB>", query, null);
		assertTrue(tag.UseSection());
		tag.ELSETag();
		assertFalse(tag.UseSection());

		assertTrue(new IFTag("<IF name=$1 op=equal_s&p value=x || name=$1 op=equal_s&p value=abc>", query, true, null).UseSection());
		assertFalse(new IFTag("<IF name=$1 op=equal_s&p value=abc>", query, false, null).UseSection());
	}
}
