package app.session;

public enum CardType
{
    /** There's no identity card in this app. */
    NoCard,

    /** Use student id identity card. */
    IdentityCard,

    /** Public transport ticket. */
    TransportTicket,
}
