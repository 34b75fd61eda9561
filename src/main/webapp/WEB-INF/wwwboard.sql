create table wwwboard (
  Id varchar(19) primary key,
  Id1 varchar(19),
  Id2 varchar(19),
  Moment varchar(19),
  Subject varchar(255),
  NrOfLines varchar(10),
  ip varchar(45),
  Author varchar(255),
  email varchar(255),
  Url varchar(255),
  Msg varchar(8192)
);
