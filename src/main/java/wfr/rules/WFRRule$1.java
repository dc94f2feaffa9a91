package wfr.rules;

class WFRRule$1
{
}
